package com.fenralia.app.user.model;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The user the sign-in server returns.
 */
public class UserInfo {

    public String uid;
    public String token;
    public String expire;
    public String refreshToken;
    public String platform;
    /**
     * What the sign-in was made with, as the controller hands it on: the password, or the social
     * subType. Kept on this object only, never stored.
     */
    public transient String loginKey;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Stores this user in the app's SharedPreferences "user_info", as JSON under "user".
     */
    public void saveUserInfo(Context context) {
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user", new Gson().toJson(this))
                .apply();
    }
}
