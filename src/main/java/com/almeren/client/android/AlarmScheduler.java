package com.almeren.client.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Wakes the device at the end of the session's high frequency window by sending the persistent
 * LOCATION action to this app.
 */
class AlarmScheduler {

	/**
	 * PlacedReceiver's own repeating alarm uses request code 0.
	 */
	private static final int REQUEST_CODE = 1;

	/**
	 * Cancels the PendingIntent matching on action, package and request code. The session argument
	 * is not used.
	 */
	static void resetAlarms(Context context, AgentSession session) {
		getAlarmManager(context).cancel(createIntent(context));
	}

	static void scheduleAlarms(Context context, AgentSession session) {
		long now = SystemClock.elapsedRealtime();
		// For example, a 600,000 ms window with 150,000 ms already run fires 450,000 ms from now.
		long windowEnd = now + session.getHfwTimeMs() - session.getHfwTimeCompleted(now);
		// set replaces any earlier alarm with the same PendingIntent, so repeated calls leave only
		// one pending alarm.
		getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, windowEnd, createIntent(context));
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent createIntent(Context context) {
		Intent intent = new Intent("com.almeren.client.android.persistent.LOCATION");
		// Restricts the broadcast to this app's own receivers.
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
