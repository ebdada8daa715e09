package com.almeren.client.android.persistent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.util.Log;

import com.almeren.client.android.ClientConfig;
import com.almeren.client.android.PlacedAgent;

/**
 * Entry point for Placed in persistent mode. This receiver:
 * - starts and stops {@link com.almeren.client.android.persistent.PlacedService}
 * - manages how often location updates are collected
 * - responds to battery state
 *
 */
public class PlacedReceiver extends BroadcastReceiver {

    private static final String TAG = PlacedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every broadcast, before the app key is read.
        AppKeyStore.migrateLegacyOptOut(context);
        String action = intent.getAction();
        PlacedLog.logDebug(TAG, "received intent: " + action);
        String appKey = AppKeyStore.getAppKey(context);
        // With no app key nothing is dispatched, so no alarm is scheduled or cancelled.
        if (appKey==null) {
            Log.w("PlacedAgent",
                    "No app key, can not start placed service. Make sure you have called PlacedAgent.registerUserWithDialog(activity, appKey).");

        } else {
            PlacedAgent agent = PlacedAgent.getInstance(context.getApplicationContext(), appKey);
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                Log.w("PlacedAgent", "Package replaced - forcing redownload of client config.");
                // Clearing the sync time makes the next config sync fetch it again after an app
                // update.
                agent.clearConfigSyncTime();
            }
            boolean restart = agent.isAgentInitialized();
            // The "es" extra overrides the interval. Without it, ClientConfig.scanIntervalMs is
            // used.
            final long alarmInterval = intent.getLongExtra("es", ClientConfig.scanIntervalMs);
            Intent serviceIntent = new Intent(context, PlacedService.class);
            dispatchAction(context, action, serviceIntent, alarmInterval, restart);
        }

    }

    /**
     * 
     * Decides whether the service should be started or stopped depending on the received action, the
     * current state of the battery and the SDK initialization state. It also schedules an alarm with the
     * starting time of the service.
     * 
     * Starts PlacedService in case any of the location actions is received.
     * 
     * @param context app context
     * @param action received action string
     * @param serviceIntent Intent for places service
     * @param alarmInterval timer interval
     * @param sdkInitialized whether SDK is in initialized state
     */
    private void dispatchAction(Context context, String action, Intent serviceIntent, long alarmInterval,
            boolean sdkInitialized) {
        // Order matters. Stop or not initialized cancels everything first. The battery check comes
        // before sleep or start, so low battery always defers the start, even on LOCATION. Actions
        // not listed here do nothing.
        if ("com.almeren.client.android.persistent.ACTION_STOP".equals(action) || !sdkInitialized) {
            PlacedLog.logDebug(TAG, "ACTION_STOP_SERVICE received or SDK is not allowed to run. Stopping everything.");
            stopPlacedService(context, serviceIntent);
            cancelAlarm(context);
        }else if(!shouldRunService(context)) {
            PlacedLog
                    .logDebug(TAG, "Battery under threshold and not connected to power, canceling start alarm, and stopping service");
            stopPlacedService(context, serviceIntent);
            // 1000 * 60 * 20 = 1,200,000 ms. This replaces any existing repeating alarm because
            // the PendingIntent matches it.
            scheduleAlarm(context, 1000 * 60 * 20, createAlarmIntent(context)); //20 minute delay before retry location service startup
        }else if("com.almeren.client.android.persistent.ACTION_SLEEP".equals(action)){
            PlacedLog.logDebug(TAG, "Going to sleep (stopping service)");
            stopPlacedService(context, serviceIntent);
            scheduleAlarm(context, alarmInterval, createAlarmIntent(context));
        }else if(Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
                "com.almeren.client.android.persistent.LOCATION".equals(action) ||
                Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_POWER_CONNECTED.equals(action)) {
            PlacedLog.logDebugPair(TAG, "Start service timer scheduled interval ", alarmInterval);
            scheduleAlarm(context, alarmInterval, createAlarmIntent(context));
            PlacedLog.logDebug(TAG, "Starting location service");
            context.startService(serviceIntent);
        }
    }

    private boolean shouldRunService(Context context){
        // Either condition alone is enough to run.
        return PowerMonitor.isBatteryAboveThreshold(context)|| PowerMonitor.isPowerConnected(context);
    }


    private void stopPlacedService(Context context, Intent intent) {
        try {
            context.stopService(intent);
        } catch (RuntimeException e) {
            // Only a DeadObjectException cause is logged and swallowed. Any other RuntimeException
            // is rethrown.
            if (e.getCause() != null && e.getCause() instanceof DeadObjectException) {
                PlacedLog.logDebugPair(TAG, "Failed to stop Placed service due to DeadObjectException", e);
            } else {
                throw e;
            }
        }
    }

    private void scheduleAlarm(Context context, long interval, PendingIntent intentAlarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first fire is one interval from now, then it repeats every interval. RTC_WAKEUP
        // wakes the device.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                intentAlarm);
        PlacedLog.logDebugPair(TAG, "Schedule next alarm at ", System.currentTimeMillis() + interval);
    }

    private void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createAlarmIntent(context));
    }

    private PendingIntent createAlarmIntent(Context context){
        Intent intent = new Intent(context, PlacedReceiver.class);
        intent.setAction("com.almeren.client.android.persistent.LOCATION");
        // Request code 0 and the fixed action give the same PendingIntent on every call. That is
        // what lets cancel and reschedule target the existing alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }



}
