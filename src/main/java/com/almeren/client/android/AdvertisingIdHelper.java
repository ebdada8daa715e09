/*
 * Looks up the device's Google Play advertising ID for a given context. Any failure is logged or
 * ignored and gives null; nothing is thrown to the caller.
 */
package com.almeren.client.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvertisingIdHelper {
    private static final String tag = AdvertisingIdHelper.class.getSimpleName();
    public static String getAdvertisingId(Context context) {
        String gpsAdId = null;
        try {
            // getAdvertisingIdInfo blocks while it talks to Google Play services and throws
            // IllegalStateException on the main thread. That case lands in the generic catch below
            // and also yields null.
            gpsAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
        catch (IOException e) {
            AgentLog.error(tag, "Unrecoverable error connecting to Google Play services", e);
        }
        //Google Play services is not available entirely (Not recoverable)
        catch (GooglePlayServicesNotAvailableException e) {
        }
        catch (GooglePlayServicesRepairableException e) {
            AgentLog.error(tag, "Error connecting to Google Play services", e);
            Logger.getLogger(DeviceInfoUtil.class.getName()).log(Level.SEVERE, null, e);
        }
        catch (Exception e) {
            AgentLog.error(tag, "Exception getting advertising id", e);
        }

        // Still null unless the lookup succeeded, so callers must handle a missing ID.
        return gpsAdId;
    }
}
