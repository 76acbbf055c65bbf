package com.fenralia.app.user.utils;

import android.os.Handler;
import android.os.Looper;

import com.fenralia.app.user.ExpiredUserException;
import com.fenralia.app.user.model.UserInfo;
import com.fenralia.app.user.net.AppfacUserSDK;
import com.google.gson.Gson;

import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class RxUtils {

    /** The envelope's code of a success, and of an answer that says the user has expired. */
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_USER_EXPIRED = 401;

    private static final Gson GSON = new Gson();

    /**
     * The request runs on Schedulers.io(), its answer arrives on the main thread.
     */
    public static <T> ObservableTransformer<T, T> schedulersTransformer() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(new Handler(Looper.getMainLooper())::post));
    }

    /**
     * The answer as a UserInfo that keeps loginKey; an expired user becomes ExpiredUserException.
     */
    public static ObservableTransformer<JSONObject, UserInfo> userResponseTransform(String loginKey) {
        return upstream -> upstream.compose(gsonTransform(UserInfo.class)).map(userInfo -> {
            userInfo.loginKey = loginKey;
            return userInfo;
        });
    }

    public static ObservableTransformer<JSONObject, UserInfo> userRefreshTransform() {
        return userResponseTransform(null);
    }

    /**
     * The answer's data parsed into clz; every failure is an error with the server's message.
     */
    public static <T> ObservableTransformer<JSONObject, T> gsonTransform(Class<T> clz) {
        return upstream -> upstream.map(answer -> GSON.fromJson(data(answer).toString(), clz));
    }

    /**
     * Passes the user on and makes it the SDK's current signed-in user.
     */
    public static ObservableTransformer<UserInfo, UserInfo> currentUserTransform() {
        return upstream -> upstream.doOnNext(userInfo -> AppfacUserSDK.userInfo = userInfo);
    }

    /**
     * Reads the server's envelope {"code", "msg", "data"}.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        int code = answer.optInt("code");
        if (code == CODE_USER_EXPIRED) {
            throw new ExpiredUserException(answer.optString("msg"));
        }
        if (code != CODE_SUCCESS) {
            throw new Exception(answer.optString("msg"));
        }
        return answer.getJSONObject("data");
    }
}
