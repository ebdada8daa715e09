/*
 * Gates and drives the tracking agent through static entry points. Registration checks the agent's
 * geography and the EULA state, then broadcasts a location request. Deregistration broadcasts a
 * stop and then records the opt-out. The two log methods forward one attribute as a system event,
 * but only once the EULA is confirmed. The class holds no state of its own; state lives in
 * AppKeyStore preferences and EulaManager.
 */
package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almeren.client.android.EulaManager;
import com.almeren.client.android.PlacedAgent;

import java.util.HashMap;
import java.util.Map;

class AgentController {

    /**
     * The intent names PlacedReceiver by class, so the LOCATION action goes to that receiver alone
     * rather than to any component with a matching filter.
     */
    private static void sendLocationBroadcast(Context context) {
        Intent locationBroadcast = new Intent(context, PlacedReceiver.class);
        locationBroadcast.setAction("com.almeren.client.android.persistent.LOCATION");
        context.sendBroadcast(locationBroadcast);
    }

    static enum RegistrationResult {
        SDK_NOT_ALLOWED, EULA_NOT_ACCEPTED, SDK_STARTED;
    }

    static RegistrationResult registerUser(Context context) {
        // getAppKey throws a RuntimeException when the meta-data key is missing or not
        // alphanumeric. It is not caught here, so registration fails with that exception before
        // any check runs.
        String appKey = AppKeyStore.getAppKey(context);
        PlacedAgent agent = PlacedAgent.getInstance(context, appKey);
        if (!agent.isInGeometry()) {
            Log.d("PlacedAgent", "registerUser: User is not in the allowed geo. Exiting.");
            return RegistrationResult.SDK_NOT_ALLOWED;
        }
        // A pending EULA counts as accepted for starting the agent, whereas logUniqueId and
        // logFacebookLikes require a confirmed one.
        if (EulaManager.isPendingIn(context) || EulaManager.isConfirmedIn(context)) {
            Log.d("PlacedAgent", "registerUser: User has already accepted EULA. Starting the SDK.");
            sendLocationBroadcast(context);
            return RegistrationResult.SDK_STARTED;
        } else {
            Log.d("PlacedAgent", "registerUser: User has not accepted EULA. Exiting.");
            return RegistrationResult.EULA_NOT_ACCEPTED;
        }
    }

    /**
     * Stops the service and opts the user out of tracking.
     */
    static void deregisterUser(Context context) {
        Log.i("PlacedAgent", "called deregisterUser");

        // Attempt to immediately terminate service.
        try {
            Intent locationBroadcast = new Intent(context, PlacedReceiver.class);
            locationBroadcast.setAction("com.almeren.client.android.persistent.ACTION_STOP");
            context.sendBroadcast(locationBroadcast);
        } catch (Exception ex) {
            Log.e("PlacedAgent", "Error immediately stopping service, still turning off tracking", ex);
        }

        // Stored under pa_has_opted_out through an asynchronous apply.
        AppKeyStore.setHasOptedOut(context, true);
        EulaManager.getInstance(context).reject();
    }

    /**
     * logs an affiliate/uniqueId as an "affiliate_data" system event
     */
    static void logUniqueId(Context context, String id) {
        Log.i("PlacedAgent", "called logUniqueId");
        // The checks run in order, and each failure only logs and returns, so nothing is thrown to
        // the caller.
        if(AppKeyStore.getAppKey(context) == null){
            Log.w("PlacedAgent","You must first call registerUser to log a unique id");
            return;
        }
        if(!EulaManager.isConfirmedIn(context)){
            Log.w("PlacedAgent","Tracking is not enabled. User may not have accepted terms or registerUser was not called");
            return;
        }
        if(id == null){
            Log.w("PlacedAgent", "No id to log!");
            return;
        }

        // Any exception from building or sending the event is caught and logged. For example, id
        // "abc" is sent as attributes {unique_id=abc} under the event affiliate_data.
        try {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("unique_id", id);
            PlacedAgent.getInstance(context, AppKeyStore.getAppKey(context)).logSystemEvent("affiliate_data", attributes);
        } catch (Exception e) {
            PlacedLog.logError("PlacedAgent", "Error logging unique id", e);
        }
    }

    /**
     * logs the user's facebook likes as a "facebook_data" system event
     */
    static void logFacebookLikes(Context context, String likes) {
        Log.i("PlacedAgent", "called logFacebookLikes");
        if(AppKeyStore.getAppKey(context) == null){
            Log.w("PlacedAgent","You must first call registerUser to log facebook likes");
            return;
        }
        if(!EulaManager.isConfirmedIn(context)){
            Log.w("PlacedAgent","Tracking is not enabled. User may not have accepted terms or registerUser was not called");
            return;
        }
        if(likes == null){
            Log.w("PlacedAgent", "No facebook likes to log!");
            return;
        }

        try {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("likes", likes);
            PlacedAgent.getInstance(context, AppKeyStore.getAppKey(context)).logSystemEvent("facebook_data", attributes);
        } catch (Exception e) {
            PlacedLog.logError("PlacedAgent", "Error logging demographics", e);
        }
    }

    /**
     * Delegates to AppKeyStore, which persists the flag and also forwards it to ClientConfig.
     */
    static void setRestrictDeviceIds(Context context, boolean restrictDeviceIds){
        AppKeyStore.setRestrictDeviceIds(context, restrictDeviceIds);
    }
}
