/*
 * Shows a short toast whose text is a string resource picked from an integer result code. Codes
 * are tested in order: 0, the ranges 400–499 and 500–599, then a fixed list of negative codes,
 * each with its own resource named after its digits; anything else gets a generic unknown message.
 * A null context shows nothing, and matchMessageByCode needs a non-null context to load strings.
 */
package com.elritec.app.doctor.util;

import android.content.Context;
import android.widget.Toast;

import com.elritec.app.doctor.R;

public class ToastUtil {
	private static final String tag = ToastUtil.class.getSimpleName();

	public static void show(Context context, int code) {
		if (context != null) {
			// The lookup runs only after the null check, since getString needs the context.
			Toast.makeText(context, matchMessageByCode(context, code), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A new code needs both a branch here and a string resource of the matching name.
	 */
	private static String matchMessageByCode(Context context, int code) {
		// Every branch assigns, so this empty default is never returned.
		String message = "";
		if (code == 0) {
			message = context.getString(R.string.toast_0);
		} else if (code >= 400 && code < 500) {
			message = context.getString(R.string.toast_f_404);
		} else if (code >= 500 && code < 600) {
			message = context.getString(R.string.toast_f_500);
		} else if (code == -1001) {
			message = context.getString(R.string.toast_f_1001);
		} else if (code == -2001) {
			message = context.getString(R.string.toast_f_2001);
		} else if (code == -2002) {
			message = context.getString(R.string.toast_f_2002);
		} else if (code == -2003) {
			message = context.getString(R.string.toast_f_2003);
		} else if (code == -2004) {
			message = context.getString(R.string.toast_f_2004);
		} else if (code == -2005) {
			message = context.getString(R.string.toast_f_2005);
		} else if (code == -2006) {
			message = context.getString(R.string.toast_f_2006);
		} else if (code == -2007) {
			message = context.getString(R.string.toast_f_2007);
		} else if (code == -2008) {
			message = context.getString(R.string.toast_f_2008);
		} else if (code == -2009) {
			message = context.getString(R.string.toast_f_2009);
		} else if (code == -2010) {
			message = context.getString(R.string.toast_f_2010);
		} else if (code == -2011) {
			message = context.getString(R.string.toast_f_2011);
		} else if (code == -2012) {
			message = context.getString(R.string.toast_f_2012);
		} else if (code == -2013) {
			message = context.getString(R.string.toast_f_2013);
		} else if (code == -2014) {
			message = context.getString(R.string.toast_f_2014);
		} else if (code == -2015) {
			message = context.getString(R.string.toast_f_2015);
		} else if (code == -2016) {
			message = context.getString(R.string.toast_f_2016);
		} else if (code == -3001) {
			message = context.getString(R.string.toast_f_3001);
		} else if (code == -3002) {
			message = context.getString(R.string.toast_f_3002);
		} else if (code == -3003) {
			message = context.getString(R.string.toast_f_3003);
		} else if (code == -3004) {
			message = context.getString(R.string.toast_f_3004);
		} else if (code == -3005) {
			message = context.getString(R.string.toast_f_3005);
		} else if (code == -3006) {
			message = context.getString(R.string.toast_f_3006);
		} else if (code == -3007) {
			message = context.getString(R.string.toast_f_3007);
		} else if (code == -3008) {
			message = context.getString(R.string.toast_f_3008);
		} else if (code == -3051) {
			message = context.getString(R.string.toast_f_3051);
		} else if (code == -3052) {
			message = context.getString(R.string.toast_f_3052);
		} else if (code == -3053) {
			message = context.getString(R.string.toast_f_3053);
		} else if (code == -3054) {
			message = context.getString(R.string.toast_f_3054);
		} else if (code == -3055) {
			message = context.getString(R.string.toast_f_3055);
		} else if (code == -3056) {
			message = context.getString(R.string.toast_f_3056);
		} else if (code == -3057) {
			message = context.getString(R.string.toast_f_3057);
		} else if (code == -3058) {
			message = context.getString(R.string.toast_f_3058);
		} else if (code == -3059) {
			message = context.getString(R.string.toast_f_3059);
		} else if (code == -3101) {
			message = context.getString(R.string.toast_f_3101);
		} else if (code == -3102) {
			message = context.getString(R.string.toast_f_3102);
		} else if (code == -3103) {
			message = context.getString(R.string.toast_f_3103);
		} else if (code == -3104) {
			message = context.getString(R.string.toast_f_3104);
		} else if (code == -3105) {
			message = context.getString(R.string.toast_f_3105);
		} else if (code == -3106) {
			message = context.getString(R.string.toast_f_3106);
		} else if (code == -3107) {
			message = context.getString(R.string.toast_f_3107);
		} else if (code == -3108) {
			message = context.getString(R.string.toast_f_3108);
		} else if (code == -3202) {
			message = context.getString(R.string.toast_f_3202);
		} else if (code == -3203) {
			message = context.getString(R.string.toast_f_3203);
		} else if (code == -3204) {
			message = context.getString(R.string.toast_f_3204);
		} else if (code == -3205) {
			message = context.getString(R.string.toast_f_3205);
		} else if (code == -3351) {
			message = context.getString(R.string.toast_f_3351);
		} else if (code == -3352) {
			message = context.getString(R.string.toast_f_3352);
		} else if (code == -3353) {
			message = context.getString(R.string.toast_f_3353);
		} else if (code == -3354) {
			message = context.getString(R.string.toast_f_3354);
		} else if (code == -21001) {
			message = context.getString(R.string.toast_f_21001);
		} else {
			message = context.getString(R.string.toast_unknown);
		}
		return message;
	}
}
