package com.fenralia.app.user.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 * This device and app, as every request reports them to the server.
 */
public class DeviceInfo {

    public final String app_version;
    public final String device_model = Build.MODEL;
    public final String device_flag;
    /** The screen size class: 1 small, 2 normal, 3 large, 4 extra large. */
    public final int device_type;
    public final String system_version = Build.VERSION.RELEASE;

    public DeviceInfo(Context context) {
        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        device_flag = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        device_type = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The fields, named as the server takes them.
     */
    public DeviceInfo getDeviceInfo4Server() {
        return this;
    }
}
