package com.xiaomi.billingclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.billingclient.config.SdkDebugConfig;

/**
 * Logging, and the small checks and window set-up the client's screens share.
 */
public class Logger {
    private static final String PREFIX = "IAP.";

    public static void log(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }

    /** Logged only with SdkDebugConfig.debug on. */
    public static void debug(String tag, String message) {
        if (SdkDebugConfig.debug) {
            Log.d(PREFIX + tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }

    /** True when any of the strings is null or empty. */
    public static boolean isEmpty(String[] strings) {
        for (String s : strings) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /** True when an installed activity handles the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** A window with no title bar; call before setContentView. */
    public static void prepareActivity(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** A web page's window shrinks above the keyboard, so its input fields stay in view. */
    public static void prepareWebActivity(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** A web page's window with no title bar; call before setContentView. */
    public static void initWindow(Activity activity) {
        prepareActivity(activity);
        prepareWebActivity(activity);
    }

    /** The orientation set for the client's pages. */
    public static void applyScreenSettings(Activity activity) {
        activity.setRequestedOrientation(SdkDebugConfig.screenOrientation);
    }
}
