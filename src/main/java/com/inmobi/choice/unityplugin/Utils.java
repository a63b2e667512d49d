/*
 * Static helpers for an Android Unity plugin: one resolves and caches the app's package name
 * through PackageManager, the other reads Unity's current activity by reflection; both return null
 * instead of throwing when the lookup fails.
 */
package com.inmobi.choice.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

public class Utils {
    /**
     * Shared cache that stays null until a lookup succeeds, so a failed call retries on the next
     * call.
     */
    private static String _packageName;

    public static String getPackageName(final Context context) {
        if(_packageName != null)
            return _packageName;

        try {
            final PackageManager manager = context.getPackageManager();
            if(manager != null) {
                final ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if(info != null)
                    _packageName = info.packageName;
            }
        } catch (final Exception e) {
        }

        return _packageName;
    }

    public static Activity getUnityActivity() {
        Activity unityActivity = null;

        try {
            // If the Unity class is absent or the field is missing, the exception is caught below
            // and null is returned.
            final Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            final Field activity = unityPlayer.getField("currentActivity");
            unityActivity = (Activity)activity.get(unityPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unityActivity;
    }
}
