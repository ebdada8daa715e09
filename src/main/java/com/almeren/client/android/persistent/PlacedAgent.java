package com.almeren.client.android.persistent;

import android.content.Context;

import com.almeren.client.android.EulaManager;

/*
 * Public entry points of the agent in persistent mode.
 */
public class PlacedAgent {

    /**
     * Holds static entry points only and is never instantiated.
     */
    private PlacedAgent(){

    }

    public static void registerUser(Context context) {
        // Acceptance is recorded with the current time before registering, so registering also
        // counts as acceptance.
        EulaManager.getInstance(context).recordAccept(System.currentTimeMillis(), null);
        AgentController.registerUser(context.getApplicationContext());
    }

    public static void deregisterUser(Context context) {
        AgentController.deregisterUser(context);
    }

    public static void logUniqueId(Context context, String uniqueId) {
        AgentController.logUniqueId(context, uniqueId);
    }

    public static void logFacebookLikes(Context context, String likes) {
        AgentController.logFacebookLikes(context, likes);
    }

    public static void setRestrictDeviceIds(Context context, boolean restrictDeviceIds) {
        AgentController.setRestrictDeviceIds(context, restrictDeviceIds);
    }

}
