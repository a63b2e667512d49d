/*
 * Drives AdEscapeHatch under Robolectric, where time passes only when the main looper is advanced.
 * The hatch is armed over a host activity, then activities are opened and the clock is moved to
 * check when a "✕" close button appears on an ad's decor view. The test also checks that tapping
 * the button finishes the ad and runs the callback, that an activity of MaxDebuggerActivity's
 * class gets no button, and that disarm removes the button.
 */
package com.cydanix.adescapehatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.MaxDebuggerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdEscapeHatchTest {
    public static class AdActivity extends Activity {
    }

    /**
     * Searches only the decor view's direct children and returns the first TextView whose text is
     * exactly "✕", or null.
     */
    private static TextView closeButton(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TextView && "✕".contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // One method: the hatch's lifecycle callbacks are registered once per process.
    @Test
    public void armedHatchClosesTheAdAndDisarmRemovesIt() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] closed = {0};
        // Armed with a delay of 2; closed counts the callback's runs and is an array so the lambda
        // can change it.
        AdEscapeHatch.arm(unity, 2, () -> closed[0]++);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MaxDebuggerActivity> debugger = Robolectric.buildActivity(MaxDebuggerActivity.class).setup();
        // Five seconds over the debugger activity pass its delay, yet no button appears; pausing
        // it afterwards lets the ad be the resumed activity.
        advance(5);
        assertNull(closeButton(debugger.get()));
        debugger.pause();

        Activity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        advance(1);
        assertNull(closeButton(ad));
        // Over the ad, one second is not enough and the second second brings the button.
        advance(1);
        TextView button = closeButton(ad);
        button.performClick();
        assertTrue(ad.isFinishing());
        assertEquals(1, closed[0]);
        assertNull(closeButton(ad));

        Activity nextAd = Robolectric.buildActivity(AdActivity.class).setup().get();
        advance(2);
        assertTrue(closeButton(nextAd) != null);
        // Disarming while a button shows removes it on the next second and leaves the ad running.
        AdEscapeHatch.disarm();
        advance(1);
        assertNull(closeButton(nextAd));
        assertFalse(nextAd.isFinishing());

        // Re-armed with 0: after 600 seconds the button still shows over nextAd, and two seconds
        // later it is gone.
        AdEscapeHatch.arm(unity, 0, () -> closed[0]++);
        advance(600);
        assertTrue(closeButton(nextAd) != null);
        advance(2);
        assertNull(closeButton(nextAd));
    }
}
