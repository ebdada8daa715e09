/*
 * Adds auth and user-agent headers to OkHttp requests and recovers from authentication challenges
 * through a two-step token exchange. The stored pfresh value is exchanged through getPFRESH for a
 * token that becomes ptok via AuthHeaders.freshAuth. Then ptok is exchanged through getPTOK for a
 * token that becomes the Authorization header via AuthHeaders.tokenAuth. intercept runs the
 * exchange only while no header is held, and authenticate forces it after a challenge. Requests
 * marked with Content-Encoding gzip are compressed and buffered in memory before they are sent.
 */
package com.almeren.client.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import retrofit2.Call;

public class AuthInterceptor extends HttpAuthInterceptor {
    private static final String tag = AuthInterceptor.class.getSimpleName();

    /**
     * Credentials in three stages: pfresh feeds fetchPfresh, ptok feeds fetchPtok, and authHeader
     * is what gets sent. Once clearTokens nulls all three, no exchange can run, and requests go
     * out without an Authorization header until pfresh is set again.
     */
    private String pfresh;
    private String ptok;
    private String authHeader;

    private String userAgent;
    private ServerApiContract api;

    /**
     * Token calls go through a bare OkHttpClient with no interceptors, so they are sent without
     * this class's headers and never re-enter intercept.
     */
    AuthInterceptor(String pfresh, String userAgent, String apiBaseUrl) {
        this(ServerApi.createApi(new OkHttpClient.Builder().build(), apiBaseUrl), pfresh, userAgent, apiBaseUrl);
    }

    AuthInterceptor(ServerApiContract api, String pfresh, String userAgent, String apiBaseUrl) {
        setPfresh(pfresh);
        this.userAgent = userAgent;
        this.api = api;
    }

    String getPfresh() {
        return pfresh;
    }

    void setPfresh(String pfresh) {
        this.pfresh = pfresh;
    }

    String getPtok() {
        return ptok;
    }

    void setPtok(String ptok) {
        this.ptok = ptok;
    }

    String getAuthHeader() {
        return authHeader;
    }

    void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public void clearTokens() {
        setPfresh(null);
        setPtok(null);
        setAuthHeader(null);
    }

    @Override
    public final okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // If body is marked for gzip, gzip it and buffer the compressed body
        String encodingHeader = original.header("Content-Encoding");
        RequestBody requestBody;
        if (!isEmpty(encodingHeader) && encodingHeader.equals("gzip")) {
            // gzipBody only wraps the body. bufferBody then runs the compression into memory, so
            // the body has a real length instead of -1 and can be written again, for example when
            // authenticate rebuilds the request from response.request().
            requestBody = bufferBody(gzipBody(original.body()));
        } else {
            requestBody = original.body();
        }

        Request.Builder builder = original.newBuilder()
                .header("Accept", "application/json, image/gif")
                .method(original.method(), requestBody);

        // The exchange runs synchronously on the calling thread before the request proceeds.
        // Network errors from it propagate out of intercept as IOException, while an unsuccessful
        // status only leaves the header as it was.
        refreshPtok(false);
        applyHeaders(builder);

        return chain.proceed(builder.build());
    }

    @Override
    public final Request authenticate(Route route, Response response) throws IOException {
        // Returning null makes OkHttp stop and hand the challenge response to the caller; a
        // non-null request is retried with the new header.
        Request newRequest = null;
        if (refreshPtok(true)) {
            Request.Builder builder = response.request().newBuilder()
                    .header("Accept", "application/json");

            applyHeaders(builder);
            newRequest = builder.build();
        } else {
            AgentLog.error(tag, "New PTOK not retrieved after authentication challenge");
        }

        return newRequest;
    }

    /**
     * Fetches only while ptok is missing. Once ptok is set, pfresh is not exchanged again until
     * clearTokens, and a forced refresh reuses the existing ptok.
     */
    protected void ensurePfresh() throws IOException {
        if (getPtok() == null) {
            fetchPfresh();
        }
    }

    /**
     * Returns true only when a network exchange produced a token. Example: on the first intercept
     * authHeader is null, so ensurePfresh fills ptok and fetchPtok fills authHeader; later
     * intercepts see a header and return false without any call.
     */
    protected boolean refreshPtok(boolean force) throws IOException {
        boolean refreshed = false;
        if (authHeader == null || force) {
            ensurePfresh();
            refreshed = fetchPtok() != null;
        }
        return refreshed;
    }

    /**
     * Returns the raw token, or null when pfresh is missing or the call is unsuccessful; on
     * success the token is also stored in ptok through freshAuth.
     */
    protected final String fetchPfresh() throws IOException {
        String pfresh = null;

        // Don't retrieve PFRESH if it isn't available
        if (getPfresh() != null) {
            Call<AuthTokenDto> pfreshCall = api.getPFRESH(getPfresh(), userAgent);
            retrofit2.Response<AuthTokenDto> pfreshResponse = pfreshCall.execute();

            if (pfreshResponse.isSuccessful()) {
                AgentLog.verbose(tag, "Successfully retrieved PFRESH");
                pfresh = pfreshResponse.body().getAuthenticationToken();
                setPtok(AuthHeaders.freshAuth(pfresh));
            } else {
                AgentLog.error(tag, "Failed to retrieve PFRESH with code = " + pfreshResponse.code());
            }
        }

        return pfresh;
    }

    /**
     * Returns the raw token or null, like fetchPfresh. On success authHeader is replaced, and
     * every later request reuses it.
     */
    protected final String fetchPtok() throws IOException {
        String ptok = null;

        // Don't retrieve PTOK if it isn't available
        if (getPtok() != null) {
            Call<AuthTokenDto> ptokCall = api.getPTOK(getPtok(), userAgent);
            retrofit2.Response<AuthTokenDto> ptokResponse = ptokCall.execute();

            if (ptokResponse.isSuccessful()) {
                AgentLog.verbose(tag, "Successfully refreshed PTOK");
                ptok = ptokResponse.body().getAuthenticationToken();
                setAuthHeader(AuthHeaders.tokenAuth(ptok));
            } else {
                AgentLog.error(tag, "Failed to refresh PTOK with code = " + ptokResponse.code());
            }
        }

        return ptok;
    }

    protected boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * header() replaces any existing value instead of adding a second one, and null values are
     * skipped.
     */
    private void applyHeaders(Request.Builder builder) {
        if (authHeader != null)
            builder.header("Authorization", authHeader);
        if (userAgent != null)
            builder.header("User-Agent", userAgent);
    }


    /**
     * Helper that buffers the body in-memory so it can be written again.
     *
     * @return A new body backed by the buffered bytes.
     * @throws IOException
     */
    private RequestBody bufferBody(final RequestBody body) throws IOException {
        // Writing the body once here means the gzip work happens during intercept, not when OkHttp
        // sends the request.
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // snapshot copies the bytes without consuming the buffer, so every call writes the
                // same content.
                sink.write(buffer.snapshot());
            }
        };
    }

    /**
     * @return Returns the original body wrapped in a GZip sink. Does NOT WRITE IT.
     */
    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            // We don't have the content length until written.
            // Specifying -1 will result in "Transfer-Encoding: chunked"
            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Gzip compress and wrap body of request
                GzipSink gzipSink = new GzipSink(sink);
                BufferedSink bufferedSink = Okio.buffer(gzipSink);
                body.writeTo(bufferedSink);
                // Closing finishes the gzip stream by writing its trailer, and it also closes the
                // sink that was passed in.
                bufferedSink.close();
            }
        };
    }
}
