/*
 * Wraps android.util.Log so that debug and error messages are built by concatenating their
 * arguments, and any RuntimeException thrown while logging is suppressed.
 */
package com.almeren.client.android.persistent;

import android.util.Log;

class PlacedLog {

    public static void logDebug(String tag, Object msg) {
        logDebugArgs(tag, msg);
    }

    public static void logDebugPair(String tag, Object a, Object b) {
            logDebugArgs(tag, a, b);
    }

    private static void logDebugArgs(String tag, Object... args) {
        try {
            // Swallowing the exception means a logging failure never breaks the caller's code
            // path.
            Log.d(tag, joinArgs(args));
        } catch (RuntimeException suppress) {}
    }

    public static void logError(String tag, Object msg, Throwable tr) {
        logErrorArgs(tag, tr, msg);
    }

    public static void logErrorPair(String tag, Object a, Object b, Throwable tr) {
        logErrorArgs(tag, tr, a, b);
    }

    private static void logErrorArgs(String tag, Throwable tr, Object... args) {
        try {
            Log.e(tag, joinArgs(args), tr);
        } catch (RuntimeException suppress) {}
    }

    public static void logErrorMessage(String tag, String msg) {
        logError(tag, msg, null);
    }

    /**
     * Joins the arguments with no separator and appends null as "null", so logDebugPair(tag,
     * "id=", 5) logs "id=5".
     */
    private static String joinArgs(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
        }
        return sb.toString();
    }

}
