/*
 * Reads and writes strings and booleans in one private preferences file named by PREFS_NAME, which
 * is opened through the given context on each call. Writes use apply, so a value is readable at
 * once while the disk write happens later and reports no result.
 */
package com.xiaomi.billingclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client's own preferences file.
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "iap_billing_client";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored string, or "" when there is none. */
    public static String getString(Context context, String key) {
        // A missing key yields "" rather than null, so callers cannot tell a missing key from a
        // stored empty string.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
