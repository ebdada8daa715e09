/*
 * Lazily created singleton that turns the listener's progress and finish callbacks into
 * ACTION_SLEEP intents and hands them straight to a new PlacedReceiver. onFinished reuses
 * onProgress with zero.
 */
package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;

import com.almeren.client.android.EventListener;

class LocationProvider implements EventListener{

    private static LocationProvider instance = null;

    private Context appContext;

    /**
     * Not synchronized. The first caller's context fixes the instance, and contexts passed later
     * are ignored.
     */
    public static LocationProvider getInstance(Context appContext) {
        if (instance == null) {
            instance = new LocationProvider(appContext.getApplicationContext());
        }

        return instance;
    }

    private LocationProvider(Context context) {
        this.appContext = context;
    }

    @Override
    public void onProgress(long sleepMs) {
        Intent sleepIntent = new Intent("com.almeren.client.android.persistent.ACTION_SLEEP");
        // The "es" extra is added only for a positive sleep time; onFinished passes 0, so its sleep
        // intent has none.
        if (sleepMs > 0)
            sleepIntent.putExtra("es", sleepMs);
        // onReceive is called directly, so the intent is handled synchronously on the caller's
        // thread rather than being broadcast.
        new PlacedReceiver().onReceive(appContext, sleepIntent);
    }

    @Override
    public void onFinished() {
        onProgress(0);
    }
}
