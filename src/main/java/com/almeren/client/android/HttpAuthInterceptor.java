package com.almeren.client.android;

import okhttp3.Authenticator;
import okhttp3.Interceptor;

/**
 * Base of interceptors that both add credentials to each request and answer 401 challenges.
 */
abstract class HttpAuthInterceptor implements Interceptor, Authenticator {
}
