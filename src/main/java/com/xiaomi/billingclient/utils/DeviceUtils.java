/*
 * Answers device questions from static Android calls: the build model, the secure Android ID, the
 * active network's type, the default locale's language and region, night mode and orientation from
 * the current configuration, the screen height, and system bar heights looked up by resource name.
 * No state is kept, so each call reads afresh and its result follows configuration changes such as
 * rotation.
 */
package com.xiaomi.billingclient.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * What the client's pages and floating views need to know of the device.
 */
public class DeviceUtils {
    /**
     * getNetworkType returns this when there is no connectivity manager, no active network, or an
     * active network that is not connected.
     */
    public static final String NETWORK_NONE = "NONE";

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The connected network's type name, such as "WIFI" or "MOBILE", or NETWORK_NONE. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getTypeName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isDarkMode(Context context) {
        // uiMode packs several fields into one int, so masking with UI_MODE_NIGHT_MASK keeps only
        // the night bits before comparing them with UI_MODE_NIGHT_YES.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Gives the same answer as isLandscape, so a square or undefined orientation counts as not
     * horizontal.
     */
    public static boolean isScreenHorizontal(Context context) {
        return isLandscape(context);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return systemDimension("navigation_bar_height");
    }

    private static int systemDimension(String name) {
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the platform has no such dimension, and that case answers a
        // height of 0 instead of asking for resource 0.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
