package com.almeren.client.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Relative paths resolve against the base URL of whatever Retrofit instance builds this contract.
 */
interface ServerApiContract {
    @GET("eula")
    Call<Object> getEula(@Nullable @Query("userEulaVersion") String eulaVersion);

    /**
     * Token and refresh calls take Authorization and User-Agent explicitly per call rather than
     * from shared headers.
     */
    @POST("user/me/token")
    Call<AuthTokenDto> getPTOK(@Header("Authorization") String authorization, @Header("User-Agent") String userAgent);

    @POST("user/me/refresh_token")
    Call<AuthTokenDto> getPFRESH(@Header("Authorization") String authorization, @Header("User-Agent") String userAgent);

    @GET("user/me/info")
    Call<UserDto> getUser();

    @PUT("user/me/demographic")
    Call<Void> syncDemographics(@Body @NonNull RequestBody body);

    @POST("user/me/device")
    Call<Void> attachDevice(@Body @NonNull RequestBody body);

    /**
     * Content-Encoding and Content-type are passed per call so the body can be sent compressed or
     * plain without changing the contract.
     */
    @POST("sync")
    Call<Void> syncData(
            @Header("Content-Encoding") String contentEncoding,
            @Header("Content-type") String contentType,
            @Body @NonNull RequestBody body);

    @GET("user/client_config")
    Call<UserProfileModel> getClientConfig();

    @GET
    Call<Void> syncImpression(@Url String url,
                                   @Query("partner") String partner,
                                   @Query("payload_device_identifier") String payloadDeviceIdentifier,
                                   @Query("payload_device_identifier_type") String payloadDeviceIdentifierType,
                                   @Query("payload_user_id") String payloadUserId,
                                   @Query("payload_timestamp") String payloadTimestamp,
                                   @Query("payload_campaign_identifier") String payloadCampaignIdentifier,
                                   @Query("payload_type") String payloadType,
                                   @Query("version") String version);

    /**
     * appKey fills the path segment; eulaVersion may be null, in which case Retrofit leaves that
     * query parameter out.
     */
    @POST("user/appuser/{appKey}")
    Call<Void> createAppUser(@Path("appKey") @NonNull String appKey,
                             @Query("id") @NonNull String partnerId,
                             @Query("key") @NonNull String key,
                             @Query("eulaVersion") @Nullable String eulaVersion,
                             @Body @NonNull RequestBody body);
}
