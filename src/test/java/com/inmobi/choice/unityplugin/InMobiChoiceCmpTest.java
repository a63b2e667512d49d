/*
 * Tests the consent plug-in's bridge to Unity, reading the messages sent to Unity back from the
 * log tag "Unity" and answering dialogs by clicking their buttons. Before each test, setUp clears
 * the log and makes a fresh activity Unity's current one.
 */
package com.inmobi.choice.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InMobiChoiceCmpTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Idles first so posted messages are logged, then returns every message under "Unity" since
     * the test began, not just new ones.
     */
    private static List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Clicks a button of the latest dialog, so a dialog must be showing; with none,
     * getLatestDialog gives null.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void consentAnswersReachUnity() {
        assertEquals(activity, Utils.getUnityActivity());
        assertEquals("com.cydanix.wow", Utils.getPackageName(activity));

        InMobiChoiceCmp.startChoice("p-wow");
        InMobiChoiceCmp.forceDisplayUI();
        // Idling lets the dialog appear before it is answered.
        unityMessages();
        answer(DialogInterface.BUTTON_POSITIVE);
        InMobiChoiceCmp.showCCPAScreen();
        unityMessages();
        answer(DialogInterface.BUTTON_NEGATIVE);

        // The TC string is read after consent so the expected message can contain it.
        String tcString = InMobiChoiceCmp.getTCString();
        assertEquals(List.of(
                "ChoiceCMPManager.EmitCMPDidLoadEvent({\"cmpLoaded\":true,\"displayStatus\":\"hidden\"})",
                "ChoiceCMPManager.EmitCMPDidShowEvent({\"cmpLoaded\":true,\"displayStatus\":\"visible\"})",
                "ChoiceCMPManager.EmitCMPDidReceiveIABVendorConsentEvent({\"tcString\":\"" + tcString + "\"})",
                "ChoiceCMPManager.EmitCMPDidReceiveNonIABVendorConsentEvent({\"consentGiven\":true})",
                "ChoiceCMPManager.EmitCMPDidReceiveAdditionalConsentEvent({\"consentGiven\":true})",
                "ChoiceCMPManager.EmitCMPDidReceiveCCPAConsentEvent(1YYN)"), unityMessages());
    }

    @Test
    public void startErrorsReachUnityRawAndNoActivitySendsNothing() {
        InMobiChoiceCmp.startChoice("");
        // The error goes to Unity as plain text, not JSON, and names the package.
        assertEquals(List.of("ChoiceCMPManager.EmitCMPDidErrorEvent(Empty p-code for com.cydanix.wow)"), unityMessages());

        UnityPlayer.currentActivity = null;
        InMobiChoiceCmp.startChoice("p-wow");
        // With no activity nothing new arrives; the one message is the earlier error, as the log
        // is only cleared in setUp.
        assertEquals(1, unityMessages().size());
    }
}
