/*
 * Holds an authentication token and its expiry time; only the token has a getter, and both model
 * conversions throw UnsupportedOperationException.
 */
package com.almeren.client.android;

import android.support.annotation.NonNull;

public class AuthTokenDto implements DTOModel {

    private String authenticationToken;
    private long expiresAt;


    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @Override
    @NonNull
    public Object toModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DTOModel fromModel(@NonNull Object model) {
        throw new UnsupportedOperationException();
    }


}
