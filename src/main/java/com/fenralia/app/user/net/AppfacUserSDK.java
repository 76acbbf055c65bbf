/*
 * Holds the SDK's process-wide state in static fields and builds the Retrofit client for UserApi.
 * init must run first: it records the Application, reads the DeviceInfo sent with requests, and
 * creates the UserApi, which is null until then. Every response body is turned into a JSONObject,
 * so that RxUtils reads the server's envelope itself rather than Retrofit mapping it to a type.
 */
package com.fenralia.app.user.net;

import android.app.Application;

import com.fenralia.app.user.model.DeviceInfo;
import com.fenralia.app.user.model.UserInfo;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class AppfacUserSDK {

    public static Application application;
    public static DeviceInfo deviceInfo;
    /**
     * The signed-in user, set by RxUtils.currentUserTransform.
     */
    public static volatile UserInfo userInfo;
    private static UserApi userApi;

    /**
     * Starts the SDK; call once, before any controller is used.
     * @param baseUrl the sign-in server's base URL, ending in "/"
     */
    public static void init(Application app, String baseUrl) {
        application = app;
        deviceInfo = new DeviceInfo(app);
        // Each init builds a new client, so calling init again points later getUserApi calls at
        // the new base URL.
        userApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // Every answer is handed on as the raw JSONObject.
                        return body -> {
                            try {
                                // body.string() reads the whole body and closes it, so the body
                                // can be read only this once.
                                return new JSONObject(body.string());
                            } catch (JSONException e) {
                                // A body that is not JSON becomes an IOException, the exception
                                // type a Retrofit converter may throw, so it reaches the
                                // subscriber's onError instead of escaping as a crash.
                                throw new IOException(e.getMessage(), e);
                            }
                        };
                    }
                })
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(UserApi.class);
    }

    /**
     * Returns null if init has not run yet.
     */
    public static UserApi getUserApi() {
        return userApi;
    }
}
