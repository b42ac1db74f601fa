/*
 * Reacts to broadcasts by starting or stopping the push service according to login state and
 * connectivity. With a stored non-zero user id, a CONNECTED active network sends IMPushService its
 * open intent, while no network or any other state cancels the scheduled ping alarm and sends the
 * close intent. With no user id, that same cancel-and-close step runs only when the push service
 * is found running. onReceive stores the context in a field before isServiceRunning reads it, so
 * that order matters.
 */
package com.elritec.app.doctor.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.service.IMPushService;

public class NetworkReceiver extends BroadcastReceiver {

	private static final String tag = NetworkReceiver.class.getName();
	private Context mContext;
	private SharedPreferences prefs;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		Log.i(tag, intent.getAction());

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// A user id of 0 means nobody is logged in.
		if (Preferences.getUserId(prefs) != 0) {// when the user is logged in
			Log.i(tag, "用户已经登录");
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = conn.getActiveNetworkInfo();
			if (networkInfo != null) {// there is an active network
				if (networkInfo.getDetailedState() == DetailedState.CONNECTED) {
					Log.i(tag, "network connected");
					Log.i(tag, "NetworkInfo state name " + networkInfo.getDetailedState().name());

					context.startService(IMPushService.openIntent(context.getApplicationContext()));
				} else {
					Log.i(tag, "network lost connection");
					cancelPendingAlarm(context);
				}
			} else {// network lost
				Log.i(tag, "network lost connection");
				cancelPendingAlarm(context);
			}
		} else {
			Log.i(tag, "用户还未登录");
			boolean isRunning = isServiceRunning(IMPushService.class);
			if (isRunning) {
				Log.i(tag, "user not login");
				cancelPendingAlarm(context);
			}
		}

	}

	/**
	 * Cancels the pending ping alarm and asks the push service to close
	 */
	private void cancelPendingAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE makes getService return null instead of building a new PendingIntent, so
		// only an alarm already scheduled with request code 0 and an equal ping intent is
		// cancelled; the close intent is sent either way.
		PendingIntent pi = PendingIntent.getService(context.getApplicationContext(), 0, IMPushService.pingIntent(context.getApplicationContext()),
				PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			am.cancel(pi);
			pi.cancel();
		}
		context.startService(IMPushService.closeIntent(context.getApplicationContext()));

	}

	/**
	 * Matches by class name against every running service, since Integer.MAX_VALUE puts no limit
	 * on the list; depends on mContext being set by onReceive.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
