/*
 * Stand-in for the real-name verification service behind AiwuRealNameActivity (a sign-in service
 * that is not on these machines): it only logs that the check ran for the activity.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.util.Log;

public class c {
    public static void z(Activity activity) {
        Log.i("RealName", "real-name check for " + activity.getClass().getName());
    }
}
