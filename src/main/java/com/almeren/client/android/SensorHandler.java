package com.almeren.client.android;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread of its own with a Handler on it; posted tasks run one after another, timed.
 */
class SensorHandler {

    private final Handler handler;

    SensorHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable task) {
        handler.post(new TimedRunnable(task));
    }

    public Handler getHandler() {
        return handler;
    }
}
