/*
 * Stand-in for the Unity engine's UnityPlayer (Unity is not on these machines): the host activity
 * that the game sets, and UnitySendMessage, which logs each message so a run shows what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
