package com.almeren.client.android;

import android.content.Context;

/**
 * The session the daemons run in. Times are SystemClock.elapsedRealtime() milliseconds.
 */
interface AgentSession {

    Context getContext();

    SensorHandler getTaskDispatcher();

    boolean hasActiveSession();

    void refreshSession();

    void endSession();

    /**
     * Length of the session's high frequency window.
     */
    long getHfwTimeMs();

    /**
     * How long the session's high frequency window has run at time now.
     */
    long getHfwTimeCompleted(long now);

    /**
     * This is in the same elapsedRealtime milliseconds as the other times in this session.
     */
    long getLastActivityTime();
}
