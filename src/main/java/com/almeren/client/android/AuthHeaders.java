/*
 * Builds Authorization header values. basicAuth uses OkHttp's Basic scheme with the API key as
 * user and the uuid as password, while the token forms put a scheme word before the token.
 */
package com.almeren.client.android;

import android.support.annotation.NonNull;

import java.util.Locale;

import okhttp3.Credentials;

public class AuthHeaders {

    public static String basicAuth(@NonNull String apiKey, @NonNull String uuid) {
        return Credentials.basic(apiKey, uuid);
    }

    public static String freshAuth(@NonNull String token) {
        // For the token abc this yields "PFRESH abc".
        return String.format(Locale.US, "%s %s", "PFRESH", token);
    }

    public static String tokenAuth(@NonNull String token) {
        return String.format(Locale.US, "%s %s", "PTOK", token);
    }
}
