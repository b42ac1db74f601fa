package com.elritec.app.doctor.util;

/**
 * Completion callback; lParam carries an optional extra result.
 */
public interface OnTaskResultListener {
	/**
	 * 任务结果回调
	 * @param isSuccess
	 * @param message
	 */
	public void onResult(boolean isSuccess, String message, Object lParam);
}
