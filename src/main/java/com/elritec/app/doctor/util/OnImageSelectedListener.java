/*
 * Callback told an image path and whether that image is now checked.
 */
package com.elritec.app.doctor.util;

public interface OnImageSelectedListener {
	public void onImageSeleted(String path, boolean checked);
}
