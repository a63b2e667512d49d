/*
 * Plays a whole game session in one Robolectric run. A host activity is made Unity's current
 * activity, then the prefs cleanup, shortcuts, ad hatch, Play Games sign-in with a save and load,
 * a purchase query, the consent prompt and the Xiaomi billing connection are called in turn. Each
 * answer is printed with a "[game]" prefix. The main looper moves only in waitFor, so an
 * asynchronous answer prints only after the next wait.
 */
package com.cydanix.wow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutManagerCompat;

import com.cydanix.adescapehatch.AdEscapeHatch;
import com.cydanix.appshortcuts.AppShortcuts;
import com.cydanix.playgamesmanager.PlayGamesManager;
import com.cydanix.prefclearance.ClearPrefs;
import com.elrifen.purchasemanager.PurchaseManager;
import com.inmobi.choice.unityplugin.InMobiChoiceCmp;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The example: plays Unity's and the game's part, calling each plug-in and the Xiaomi client once
 * as the game would, and prints what each call gave. It asserts nothing.
 * Run: mvn -B test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    public static class AdActivity extends Activity {
    }

    private static void waitFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void playTheGame() {
        // Robolectric's log goes to standard out, so plug-in logs appear between the printed
        // lines.
        ShadowLog.stream = System.out;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The consent plug-in takes its activity from this field, as InMobiChoiceCmpTest checks.
        UnityPlayer.currentActivity = host;

        // The file name is the host's package name plus ".v2.playerprefs", the same file
        // ClearPrefsTest fills for com.cydanix.wow.
        host.getSharedPreferences(host.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("combo_12", 3).putInt("tournament_variant_4", 1).putInt("coins", 250).apply();
        print("ClearPrefs.Execute -> " + ClearPrefs.Execute(host));
        // The second run shows the answer once the marker is already set.
        print("ClearPrefs.Execute again -> " + ClearPrefs.Execute(host));

        AppShortcuts.Init(host);
        AppShortcuts.AddShortcut("daily", "Daily", "Daily puzzle", "wow://daily");
        print("AppShortcuts.AddShortcut -> shortcuts: " + ShortcutManagerCompat.getDynamicShortcuts(host).size());
        AppShortcuts.RemoveShortcut("daily");
        print("AppShortcuts.RemoveShortcut -> shortcuts: " + ShortcutManagerCompat.getDynamicShortcuts(host).size());

        AdEscapeHatch.arm(host, 3, () -> print("AdEscapeHatch callback: onUserClosed"));
        // A zero-second wait runs what arm posted, so the hatch is in place before the ad opens.
        waitFor(0);
        Activity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // Three seconds equal the armed delay, so the button is showing by now.
        waitFor(3);
        ViewGroup decor = (ViewGroup) ad.getWindow().getDecorView();
        // The hatch is taken as the decor's last child, which holds only while nothing is added
        // after it.
        View hatch = decor.getChildAt(decor.getChildCount() - 1);
        print("AdEscapeHatch.arm -> after 3 s over the ad: " + ((TextView) hatch).getText());
        hatch.performClick();
        print("tapped the hatch -> ad finishing: " + ad.isFinishing());

        PlayGamesManager games = new PlayGamesManager(host);
        // Each zero-second wait after a call runs the answers it posted, so they print in call
        // order.
        games.authenticate(result -> print("PlayGamesManager.authenticate -> " + result));
        waitFor(0);
        games.saveStringToCloud("progress", "level=12", (result, info) -> print("PlayGamesManager.saveStringToCloud -> " + result));
        waitFor(0);
        games.loadStringFromCloud("progress", (result, info, message) ->
                print("PlayGamesManager.loadStringFromCloud -> " + result + " (" + info + ")"));
        waitFor(0);

        new PurchaseManager(host).queryPreviousPurchases((products, code) ->
                print("PurchaseManager.queryPreviousPurchases -> " + products + ", " + code));
        waitFor(0);

        InMobiChoiceCmp.startChoice("p-wow");
        waitFor(0);
        print("InMobiChoiceCmp.getTCString -> \"" + InMobiChoiceCmp.getTCString() + "\"");

        BillingClient billing = BillingClient.newBuilder(host)
                .setListener((result, purchases) -> print("Xiaomi purchases updated -> " + result.getResponseCode()))
                .build();
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                print("Xiaomi startConnection -> " + result.getResponseCode() + " " + result.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                print("Xiaomi service disconnected");
            }
        });
        // Fifteen seconds give the connection attempt time to finish or fail before isReady is
        // read.
        waitFor(15);
        print("Xiaomi isReady -> " + billing.isReady());
        // Printing the class of the decor's last child shows what the float view added over the
        // host.
        billing.enableFloatView(host);
        ViewGroup hostDecor = (ViewGroup) host.getWindow().getDecorView();
        print("Xiaomi enableFloatView -> over the host: "
                + hostDecor.getChildAt(hostDecor.getChildCount() - 1).getClass().getSimpleName());
    }
}
