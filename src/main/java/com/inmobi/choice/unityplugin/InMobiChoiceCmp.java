/*
 * Bridges a consent-management SDK to Unity. Static entry points called from the game start the
 * SDK, show its screens and read the stored consent string. startChoice registers a callback that
 * turns each SDK event into a UnitySendMessage to one receiving object. Event payloads go out as
 * Gson JSON, except errors and CCPA consent, which are sent as plain strings. The display and
 * start calls post their SDK call to the Unity activity's UI thread.
 */
package com.inmobi.choice.unityplugin;

import android.app.Activity;

import com.google.gson.Gson;
import com.inmobi.choice.ChoiceCmp;
import com.inmobi.choice.ChoiceCmpCallback;
import com.inmobi.choice.core.model.ACData;
import com.inmobi.choice.core.model.TCData;
import com.inmobi.choice.data.model.ChoiceStylesResources;
import com.inmobi.choice.model.ChoiceError;
import com.inmobi.choice.model.NonIABData;
import com.inmobi.choice.model.PingReturn;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class InMobiChoiceCmp {
    private static final String TAG = InMobiChoiceCmp.class.getSimpleName();

    /**
     * Every event goes to the Unity object named "ChoiceCMPManager", and name selects the method
     * invoked on it, so each Emit... string here must match a handler name on the Unity side.
     */
    private static void UnitySendMessage(String name, String msg) {
        UnityPlayer.UnitySendMessage("ChoiceCMPManager", name, msg);
    }

    public static String getTCString() {
        TCData tcData = ChoiceCmp.getTCData(null);
        if (tcData != null) {
            return tcData.getTcString();
        }
        // Returns an empty string rather than null when the SDK returns no TC data.
        return "";
    }

    public static void forceDisplayUI() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(() -> ChoiceCmp.forceDisplayUI(activity));
    }

    public static void showCCPAScreen() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(() -> ChoiceCmp.showCCPAScreen(activity));
    }

    public static void startChoice(String cmpId) {
        Activity activity = Utils.getUnityActivity();
        final String packageName = Utils.getPackageName(activity);
        // The package name is passed to startChoice. If either lookup yields null, the SDK is not
        // started and this callback never sends events to Unity.
        if (activity == null || packageName == null) {
            return;
        }
        // The SDK is started on the UI thread with the application rather than the activity, and
        // with a style set built from the bundled raw style sheet.
        activity.runOnUiThread(() -> ChoiceCmp.startChoice(
                activity.getApplication(),
                packageName,
                cmpId,
                new ChoiceCmpCallback() {
                    @Override
                    public void onCmpLoaded(PingReturn pingReturn) {
                        UnitySendMessage("EmitCMPDidLoadEvent", new Gson().toJson(pingReturn));
                    }

                    @Override
                    public void onCmpUIShown(PingReturn pingReturn) {
                        UnitySendMessage("EmitCMPDidShowEvent", new Gson().toJson(pingReturn));
                    }

                    @Override
                    public void onIABVendorConsentGiven(TCData iabDataModel) {
                        // Only the TC string is forwarded, wrapped as {"tcString": "..."}, not the
                        // whole TCData object.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("tcString", iabDataModel.getTcString());
                        UnitySendMessage("EmitCMPDidReceiveIABVendorConsentEvent", new Gson().toJson(map));
                    }

                    @Override
                    public void onNonIABVendorConsentGiven(NonIABData nonIABData) {
                        UnitySendMessage("EmitCMPDidReceiveNonIABVendorConsentEvent", new Gson().toJson(nonIABData));
                    }

                    @Override
                    public void onCmpError(ChoiceError error) {
                        // The message text is sent as is, not as JSON, so the Unity handler
                        // receives plain text.
                        UnitySendMessage("EmitCMPDidErrorEvent", error.getMessage());
                    }

                    @Override
                    public void onGoogleVendorConsentGiven(ACData data) {
                        UnitySendMessage("EmitCMPDidReceiveAdditionalConsentEvent", new Gson().toJson(data));
                    }

                    @Override
                    public void onCCPAConsentGiven(String s) {
                        // The CCPA consent string passes through unchanged and is also not
                        // JSON-encoded.
                        UnitySendMessage("EmitCMPDidReceiveCCPAConsentEvent", s);
                    }
                },
                new ChoiceStylesResources(R.raw.choice_style_sheet, null, null)));
    }
}
