/*
 * Stand-in for the InMobi Choice CMP SDK (not served; an ad-consent service). startChoice keeps the
 * callback and reports the CMP loaded, or an error for an empty p-code. forceDisplayUI and
 * showCCPAScreen ask the player in a plain two-button dialog and report the answer; the GDPR answer
 * becomes what getTCData returns (null before any answer).
 */
package com.inmobi.choice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.text.TextUtils;

import com.inmobi.choice.core.model.ACData;
import com.inmobi.choice.core.model.TCData;
import com.inmobi.choice.data.model.ChoiceStylesResources;
import com.inmobi.choice.model.ChoiceError;
import com.inmobi.choice.model.NonIABData;
import com.inmobi.choice.model.PingReturn;

public class ChoiceCmp {
    private static ChoiceCmpCallback callback;
    private static String pCode;
    private static TCData tcData;

    public static void startChoice(Application application, String packageId, String pCode,
                                   ChoiceCmpCallback callback, ChoiceStylesResources styles) {
        ChoiceCmp.callback = callback;
        if (TextUtils.isEmpty(pCode)) {
            callback.onCmpError(new ChoiceError("Empty p-code for " + packageId));
            return;
        }
        ChoiceCmp.pCode = pCode;
        callback.onCmpLoaded(new PingReturn(true, "hidden"));
    }

    public static TCData getTCData(Object unused) {
        return tcData;
    }

    public static void forceDisplayUI(Activity activity) {
        callback.onCmpUIShown(new PingReturn(true, "visible"));
        ask(activity, "May our partners use your data to show you ads?", accepted -> {
            tcData = new TCData(pCode + (accepted ? ".consent" : ".no-consent"));
            callback.onIABVendorConsentGiven(tcData);
            callback.onNonIABVendorConsentGiven(new NonIABData(accepted));
            callback.onGoogleVendorConsentGiven(new ACData(accepted));
        });
    }

    public static void showCCPAScreen(Activity activity) {
        // US privacy string: version 1, notice given, opted out of sale or not, no LSPA.
        ask(activity, "May we sell your personal information?",
                accepted -> callback.onCCPAConsentGiven(accepted ? "1YNN" : "1YYN"));
    }

    private interface Answer {
        void given(boolean accepted);
    }

    private static void ask(Activity activity, String question, Answer answer) {
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setCancelable(false)
                .setPositiveButton("Accept", (dialog, which) -> answer.given(true))
                .setNegativeButton("Reject", (dialog, which) -> answer.given(false))
                .show();
    }
}
