/*
 * Stand-in for Play Games Services v2 (not served; a sign-in and cloud-save service): the SDK's
 * initialisation, which has nothing to set up here.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public final class PlayGamesSdk {
    public static void initialize(Context context) {
        Log.d("PlayGamesSdk", "initialized for " + context.getPackageName());
    }
}
