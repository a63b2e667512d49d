/*
 * Checks Countdown as a plain state machine with no Android in play. Each onTick gets the resumed
 * object, the host and a paused flag, and answers NONE, SHOW, HIDE or EXPIRED. Plain Objects stand
 * for the host, the ad and some other activity.
 */
package com.cydanix.adescapehatch;

import static org.junit.Assert.assertEquals;

import com.cydanix.adescapehatch.Countdown.Tick;

import org.junit.Test;

public class CountdownTest {
    private final Object unity = new Object();
    private final Object ad = new Object();
    private final Object other = new Object();

    @Test
    public void delayCountsOnlyResumedSecondsAndExpiresAfterMaxPlusDelay() {
        // The paused tick on step five answers HIDE, and one more unpaused tick gives SHOW before
        // EXPIRED on the seventh.
        Countdown countdown = new Countdown(2, 3);
        assertEquals(Tick.NONE, countdown.onTick(ad, unity, false));
        assertEquals(Tick.HIDE, countdown.onTick(null, unity, false));
        assertEquals(Tick.SHOW, countdown.onTick(ad, unity, false));
        assertEquals(Tick.SHOW, countdown.onTick(ad, unity, false));
        assertEquals(Tick.HIDE, countdown.onTick(ad, unity, true));
        assertEquals(Tick.SHOW, countdown.onTick(ad, unity, false));
        assertEquals(Tick.EXPIRED, countdown.onTick(ad, unity, false));
    }

    @Test
    public void anotherActivityHidesWithoutResetButHostReturnAndDestroyReset() {
        Countdown countdown = new Countdown(2, 100);
        countdown.onTick(ad, unity, false);
        // Another activity in front hides the button, but the ad's next tick shows it again at
        // once, so its count was kept.
        assertEquals(Tick.HIDE, countdown.onTick(other, unity, false));
        assertEquals(Tick.SHOW, countdown.onTick(ad, unity, false));

        // Once the host is resumed, the tracked ad is cleared, and the next activity to tick,
        // other, starts over with NONE and becomes the tracked one.
        assertEquals(Tick.HIDE, countdown.onTick(unity, unity, false));
        assertEquals(null, countdown.adActivity());
        assertEquals(Tick.NONE, countdown.onTick(other, unity, false));
        assertEquals(other, countdown.adActivity());

        // Destroying an object that is not the tracked ad changes nothing; destroying the tracked
        // one clears it, so the ad then starts again from NONE.
        countdown.onDestroyed(ad);
        assertEquals(other, countdown.adActivity());
        countdown.onDestroyed(other);
        assertEquals(null, countdown.adActivity());
        assertEquals(Tick.NONE, countdown.onTick(ad, unity, false));
    }
}
