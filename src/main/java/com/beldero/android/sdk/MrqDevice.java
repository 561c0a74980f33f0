/*
 * Captures a snapshot of the hardware, OS, screen, install id, time zone and push ids at
 * construction. MrqJsonWriter later reads it through the getters into the "device" object of a
 * context update. Build values are always filled, but the screen fields and the Android id need a
 * Context and fall back to null without one. The push ids are stored as given and, when null, are
 * left out of the JSON rather than written as null.
 */
package com.beldero.android.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.TimeZone;

/**
 * <p>
 * Immutable object class that represent a device context.
 * </p>
 * <p>
 * The presence of a null value for a device attribute does not indicate this attribute is not
 * important, but represents a lack of knowledge on the part of this SDK.
 * </p>
 * 
 */
class MrqDevice {

    private static final String TAG = "MrqDevice";

    /**
     * <p>
     * The version of this library, for informational purposes only.
     * <p>
     * Useful for providing users of this SDK with information about what version of the library they are using.
     * </p>
     */
    private static final String MRQ_VERSION = "1.0.1";

    /**
     * <p>
     * Represents the Android operating system, for informational purposes.
     * </p>
     */
    private static final String ANDROID = "Android";

    private final String make;
    private final String model;
    private final String os;
    private final String osVersion;
    private final String screenResolution;
    private final String screenScale;
    private final String deviceId;
    private final String timezoneId;

    private final String apid;
    private final String gcmId;
    private final String androidId;

    /**
     * apid and gcmId may be null. Every other field is derived here, once, so later changes such
     * as a time zone switch are not reflected until a new instance is built.
     */
    public MrqDevice(Context context, String apid, String gcmId) {
        this.apid = apid;
        this.gcmId = gcmId;

        make = Build.MANUFACTURER;
        model = Build.MODEL;
        os = ANDROID;
        osVersion = Build.VERSION.RELEASE;

        // Without a context there is no window service to query, so both screen fields become null
        // instead of throwing.
        if (context != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Fills dm in place with the default display's size in pixels and its density.
            wm.getDefaultDisplay().getMetrics(dm);

            screenResolution = screenResolution(dm);
            screenScale = screenScale(dm);
        } else {
            Log.w(TAG, "given null context, unable to determine screen size");
            screenResolution = null;
            screenScale = null;
        }

        // The id comes from MrqInstallation and is taken whether or not context is null.
        deviceId = MrqInstallation.id(context);
        timezoneId = TimeZone.getDefault().getID();

        androidId = context != null
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : null;
    }

    public static String getAndroid() {
        return ANDROID;
    }

    public static String getMrqVersion() {
        return MRQ_VERSION;
    }

    public static String getTag() {
        return TAG;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public String getScreenScale() {
        return screenScale;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public String getApid() {
        return apid;
    }

    public String getGcmId() {
        return gcmId;
    }

    public String getAndroidId() {
        return androidId;
    }

    /**
     * Renders the logical density factor as text; for example, a density of 2.0f becomes "2.0".
     */
    private String screenScale(DisplayMetrics dm) {
        return String.valueOf(dm.density);
    }

    /**
     * Joins width and height in pixels with an x; for example, 1080 by 1920 gives "1080x1920".
     */
    private String screenResolution(DisplayMetrics dm) {
        return dm.widthPixels + "x" + dm.heightPixels;
    }

}
