package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.almeren.client.android.ClientConfig;
import com.almeren.client.android.EulaManager;

class AppKeyStore {

    private static final String PLACED_META_DATA_API_KEY = "placed_app_key";

    /**
     * All flags live in the private "pa_tr" preferences file, which holds both legacy and current
     * keys, so clearStoredFlags must remove only the two legacy keys.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
    }

    static boolean isValidAppKey(String appKey) {
        // matches() must cover the whole string and "+" needs at least one character, so "abc123"
        // passes while "" and "abc-123" fail.
        return appKey != null && appKey.matches("[a-zA-Z0-9]+");
    }

    public static String getAppKey(Context ctx) {
        try {
            // metaData is null when the manifest has no meta-data; that NullPointerException is
            // wrapped below like the other failures, so callers get a RuntimeException, never
            // null.
            ApplicationInfo info = ctx.getPackageManager().
                getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String key = info.metaData.getString(PLACED_META_DATA_API_KEY);
            if (key == null) {
                throw new IllegalArgumentException("Could not find Placed app key in application meta-data.");
            }
            if (!isValidAppKey(key)) {
                throw new IllegalArgumentException("Invalid Placed app key '" + key + "'. App key must be alphanumeric and non-empty.");
            }
            return key;
        } catch (PackageManager.NameNotFoundException | NullPointerException | IllegalArgumentException ex) {
            throw new RuntimeException("Failed to load Placed API key from metadata", ex);
        }
    }

    /**
     * The contains() check separates "never stored" (null) from a stored false; getBoolean alone
     * would return its false default for both.
     */
    private static Boolean readBoolean(SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false);
        } else {
            return null;
        }
    }

    /**
     * Legacy boolean flag that indicates user opt in to tracking. May be null
     * if the flag has not been stored.
     */
    public static Boolean getTrackingEnabled(Context ctx) {
        return readBoolean(getPrefs(ctx), "pa_enabled");
    }

    /**
     * Legacy boolean flag indicating whether old-style permission dialog has
     * been shown. May be null if the flag has not been stored.
     */
    public static Boolean getDialogShown(Context ctx) {
        return readBoolean(getPrefs(ctx), "pa_dialog");
    }

    /** Removes the legacy flags after migration to the opt out model. */
    public static void clearStoredFlags(Context ctx) {
        SharedPreferences.Editor prefs = getPrefs(ctx).edit();
        for (String key : new String[]{"pa_enabled", "pa_dialog"}) {
            prefs.remove(key);
        }
        prefs.apply();
    }

    /**
     * Migrate data to current data model. This should be idempotent, and thread-safe.
     */
    static synchronized void migrateLegacyOptOut(Context ctx) {
        // Synchronized so the read, decide and clear steps run as one unit and two threads cannot
        // both migrate.
        Boolean dialogShown = getDialogShown(ctx);
        Boolean trackingEnabled = getTrackingEnabled(ctx);

        // Returning before touching EULA state makes calls after a finished migration no-ops.
        if (dialogShown == null && trackingEnabled == null) {
            // No legacy flags to migrate.
            return;
        }

        EulaManager eulaInfo = EulaManager.getInstance(ctx);
        // Opt-in takes precedence over dialogShown; with neither flag true, the flags are only
        // cleared.
        if (Boolean.TRUE.equals(trackingEnabled)) {
            // User is opted in to tracking.
            eulaInfo.confirm("20170531");
        } else if (Boolean.TRUE.equals(dialogShown)) {
            // Old-style prompts have been shown (and user has not opted in), so we mark
            // that as an opt out.
            setHasOptedOut(ctx, true);
            eulaInfo.reject();
        }
        // Clearing last means the next call finds both flags null and returns early.
        clearStoredFlags(ctx);
    }

    /**
     * Indicate that the user has explicitly opted out of using the Placed SDK.
     */
    public static void setHasOptedOut(Context ctx, boolean hasOptedOut) {
        SharedPreferences prefs = getPrefs(ctx);
        prefs.edit().putBoolean("pa_has_opted_out", hasOptedOut).apply();
    }

    /**
     * Designate that device identifiers should or should not be stored on disk
     */
    public static void setRestrictDeviceIds(Context ctx, boolean restrictDeviceIds) {
        SharedPreferences prefs = getPrefs(ctx);
        prefs.edit().putBoolean("pa_restrict_device_ids", restrictDeviceIds).apply();
        ClientConfig.setRestrictDeviceIds(ctx, restrictDeviceIds, true);
    }
}
