/*
 * Wraps the Retrofit service for the agent's server. The constructors choose between token auth,
 * with AuthTokenProvider as both interceptor and authenticator, and a plain header interceptor.
 * Either way, the service is built against the store's authority. Every public call executes
 * synchronously on the calling thread. Most calls go through handleResponse, which turns the HTTP
 * status into a boolean, while getUser and getClientConfig map response bodies to model objects.
 * AuthInterceptor also uses createApi to build its own token client.
 */
package com.almeren.client.android;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ServerApi {

    private static String BASE_URL = "https://api.example/api/v2/";

    private ServerApiContract api;
    private AuthTokenProvider authenticator;

    public ServerApi(AgentStore store) {
        this(store, true);
    }

    public ServerApi(AgentStore store, boolean useAuth) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // As an interceptor the provider sees every request. As the authenticator, OkHttp calls it
        // when a response is 401, to obtain a retried request.
        if (useAuth) {
            authenticator = new AuthTokenProvider(store);
            builder.addInterceptor(authenticator);
            builder.authenticator(authenticator);
        } else {
            // Without auth, authenticator stays null. clearSession would then throw a
            // NullPointerException.
            builder.addInterceptor(new AuthHeaderInterceptor(store.getUserAgent()));
        }


        // Build Retrofit
        api = createApi(builder.build(), store.getAuthority());
    }

    /**
     * Normalises the base URL before building the service. Null or empty falls back to BASE_URL,
     * and a missing trailing slash is appended because Retrofit rejects base URLs that do not end
     * in '/'; for example "…/v2" becomes "…/v2/".
     */
    static ServerApiContract createApi(OkHttpClient client, String authority) {
        if (TextUtils.isEmpty(authority))
            authority = BASE_URL;
        if (authority.charAt(authority.length() - 1) != '/')
            authority = authority + '/';

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(authority)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        return retrofit.create(ServerApiContract.class);
    }

    public void clearSession() {
        authenticator.clearTokens();
    }

    public UserAccount getUser() throws IOException {
        Call<UserDto> call = api.getUser();
        // Only an IOException from the network call is logged here before it is rethrown to the
        // caller.
        try {

            return call.execute().body().toAccount();
        } catch (IOException e) {
            AgentLog.error("ServerApi", "Call to ServerApi::getUser threw an IOException.", e);
            throw e;
        }
    }

    public boolean createAppUser(String appKey, String subjectKey, String subjectPassword, @Nullable String eulaVersion, Device device) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The device goes as a JSON body, while the keys, password and optional EULA version are
        // passed as separate service arguments.
        RequestBody body = RequestBody.create(JSON, device.toJsonString());
        Call<Void> call = api.createAppUser(appKey, subjectKey, subjectPassword, eulaVersion, body);
        return handleResponse(call);
    }

    public UserProfile getClientConfig() throws IOException {
        Call<UserProfileModel> call = api.getClientConfig();
        Response<UserProfileModel> response = call.execute();

        // 204 gives an empty default UserProfile and 200 with a body is converted. Any other
        // status, or 200 without a body, returns null, so callers must tell null apart from an
        // empty profile.
        if (response.code() == 204) {
            return new UserProfile();
        } else if (response.code() == 200 && response.body() != null) {
            return response.body().toUserProfile();
        }

        return null;
    }

    public boolean syncData(String aggregationString, boolean compress) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // compress chooses "gzip" or null as the first argument of the service call; the
        // aggregation string is sent unchanged as a JSON body.
        Call<Void> call = api.syncData(compress ? "gzip" : null, "application/json", RequestBody.create(JSON, aggregationString));
        return handleResponse(call);
    }

    public boolean syncImpression(String url, String partner, String deviceIdentifier, String deviceIdentifierType, long userId, long timestamp, String campaignIdentifier, String type, String version) throws IOException {
        // userId and timestamp are passed as decimal strings, for example 42 becomes "42".
        Call<Void> call = api.syncImpression(
                url,
                partner,
                deviceIdentifier,
                deviceIdentifierType,
                Long.toString(userId),
                Long.toString(timestamp),
                campaignIdentifier,
                type,
                version);

        return handleResponse(call);
    }

    public boolean attachDevice(Device device) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(
                JSON,
                device.toJsonString());
        Call<Void> call = api.attachDevice(body);
        return handleResponse(call);
    }

    public boolean syncDemographics(Demographic demo) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, demo.toJson());
        return handleResponse(api.syncDemographics(
                body));
    }

    /**
     * Takes a raw Call so every Void endpoint can share it. The status picks the result: 200, 201
     * and 204 mean success. 400 and any unlisted code log the error body and return false. 409
     * counts as success only under token auth with an access token already held.
     */
    private boolean handleResponse(Call call) throws IOException {
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            AgentLog.error("ServerApi", "Call to ServerApi threw an IOException.", e);
            throw e;
        }

        // The encoded path only, used to label the log lines.
        String endpoint = response.raw().request().url().encodedPath();

        switch (response.code()) {
            case 400:
                // Bad Request
                try {
                    // Reading the error body can itself fail; that IOException is printed and the
                    // method still returns false.
                    AgentLog.warn("PlacedAgent", "error: ", response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            case 409:
                // Conflict
                AgentLog.debug("PlacedAgent", "server returned conflict for endpoint : ", endpoint);

                // authenticator is null when the instance was built without auth, so a 409 then
                // always returns false.
                if (authenticator != null && authenticator.hasAccessToken()) {
                    // this is acceptable
                    // they are already attached
                    AgentLog.debug("PlacedAgent", "ignoring server conflict user already attached to panel : ", endpoint);
                    return true;
                } else {
                    return false;
                }
            case 200:
            case 201:
            case 204:
                AgentLog.debug("PlacedAgent", "successfully posted data to the server : ", endpoint);
                return true;
            default:
                try {
                    AgentLog.warn("PlacedAgent", "error communicating with server:  Unexpected Response:", response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
        }
    }
}
