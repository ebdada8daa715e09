package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the sticky battery broadcast; each value is -1 when the system has not sent one.
 */
class BatteryInfo {

    public static int getVoltage(Context context) {
        return getExtra(context, BatteryManager.EXTRA_VOLTAGE);
    }

    public static int getRawLevel(Context context) {
        return getExtra(context, BatteryManager.EXTRA_LEVEL);
    }

    public static int getScale(Context context) {
        return getExtra(context, BatteryManager.EXTRA_SCALE);
    }

    private static int getExtra(Context context, String name) {
        // A null receiver registers nothing and returns the current sticky intent, so each getter
        // reads a fresh broadcast.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing extra also gives -1.
        return battery == null ? -1 : battery.getIntExtra(name, -1);
    }
}
