/*
 * Retrofit interface for the sign-in server. Each method sends one form-encoded POST and yields
 * the whole answer as a single JSONObject, through the converter that AppfacUserSDK.init installs.
 * Retrofit leaves a field out of the form when its argument is null, so optional fields may be
 * passed as null.
 */
package com.fenralia.app.user.net;

import io.reactivex.Observable;

import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The sign-in server's calls. Each answers the raw envelope {"code", "msg", "data"}.
 */
public interface UserApi {

    /**
     * Sends the account credentials together with the DeviceInfo fields. Every field is a String,
     * so the caller must turn numeric values such as device_type into text.
     */
    @FormUrlEncoded
    @POST("user/login")
    Observable<JSONObject> login(@Field("loginAccount") String loginAccount, @Field("pwd") String pwd, @Field("type") String type, @Field("registry") String registry, @Field("versionFilter") String versionFilter,
                                 @Field("app_version") String appVersion, @Field("device_model") String deviceModel, @Field("device_flag") String deviceFlag, @Field("device_type") String deviceType, @Field("client_type") String clientType, @Field("system_version") String systemVersion, @Field("bizData") String bizData);

    /**
     * Unlike login, sends no device fields. The test expects an empty accessToken to be refused
     * with the message "accessToken is empty".
     */
    @FormUrlEncoded
    @POST("user/socialLogin")
    Observable<JSONObject> socialLogin(@Field("openId") String openId, @Field("subType") String subType, @Field("accessToken") String accessToken, @Field("versionFilter") String versionFilter, @Field("bizData") String bizData);

    /**
     * The test expects a fresh token pair in the answer, and the old refreshToken to be spent:
     * sending it a second time is answered as expired.
     */
    @FormUrlEncoded
    @POST("user/refreshLoginInfo")
    Observable<JSONObject> refreshLoginInfo(@Field("token") String token, @Field("expire") String expire, @Field("refreshToken") String refreshToken, @Field("client_type") String clientType);

    /**
     * imLoginLog and imExitLog take the same fields and differ only in path. The test expects the
     * answer's data to echo the fields that were sent.
     */
    @FormUrlEncoded
    @POST("im/loginLog")
    Observable<JSONObject> imLoginLog(@Field("uid") String uid, @Field("clientId") String clientId, @Field("platform") String platform, @Field("app_version") String appVersion, @Field("device_flag") String deviceFlag,
                                      @Field("device_model") String deviceModel, @Field("client_type") String clientType, @Field("system_version") String systemVersion, @Field("device_type") String deviceType);

    /**
     * Same form as imLoginLog, sent to its own path.
     */
    @FormUrlEncoded
    @POST("im/exitLog")
    Observable<JSONObject> imExitLog(@Field("uid") String uid, @Field("clientId") String clientId, @Field("platform") String platform, @Field("app_version") String appVersion, @Field("device_flag") String deviceFlag,
                                     @Field("device_model") String deviceModel, @Field("client_type") String clientType, @Field("system_version") String systemVersion, @Field("device_type") String deviceType);
}
