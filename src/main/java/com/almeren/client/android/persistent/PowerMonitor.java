package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state from the sticky battery broadcast, for deciding whether the service may run.
 */
class PowerMonitor {

    /**
     * Percentage at or under which the service does not run unless the device is charging.
     */
    private static final int BATTERY_THRESHOLD_PERCENT = 15;

    /**
     * True when no battery state is known, since the level can't then be said to be low.
     */
    static boolean isBatteryAboveThreshold(Context context) {
        Intent battery = getBatteryIntent(context);
        if (battery == null) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // An unknown level or scale counts as above the threshold. Integer division floors, so
        // level 31 of scale 200 gives 15, which is not above 15.
        return level < 0 || scale <= 0 || level * 100 / scale > BATTERY_THRESHOLD_PERCENT;
    }

    static boolean isPowerConnected(Context context) {
        Intent battery = getBatteryIntent(context);
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static Intent getBatteryIntent(Context context) {
        // A null receiver registers nothing and just returns the last sticky battery intent, or
        // null if there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
