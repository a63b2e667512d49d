package com.cydanix.adescapehatch;

/**
 * The timing and lifecycle state of one armed hatch, with no Android UI types.
 *
 * It decides which activity the delay is counted for, when to show or hide the
 * button and when to give up. {@link AdEscapeHatch} forwards lifecycle events
 * and acts on the {@link Tick} it returns.
 */
class Countdown {

    /** What the UI should do this second, if anything. */
    enum Tick {
        NONE,
        /** Remove any button. */
        HIDE,
        /** The delay was reached; present the button. */
        SHOW,
        /** Armed for too long without a disarm; tear down the whole session. */
        EXPIRED
    }

    private final int delaySeconds;
    private final int maxArmedSeconds;

    private int ticks;
    private int presentedSeconds;

    /**
     * The activity the current countdown is counted for. Held by identity only
     * and never dereferenced here.
     */
    private Object adActivity;

    Countdown(int delaySeconds, int maxArmedSeconds) {
        this.delaySeconds = delaySeconds;
        this.maxArmedSeconds = maxArmedSeconds;
    }

    Object adActivity() {
        return adActivity;
    }

    /**
     * @param resumed   the activity the player is on right now
     * @param unity     the host Activity, never eligible to host the button
     * @param debugging a debugger has the screen, no matter its activity class
     */
    Tick onTick(Object resumed, Object unity, boolean debugging) {
        // Returns before ticks++, so the delay and the expiry both wait.
        if (resumed == null) {
            // No resumed activity; this second does not count.
            return Tick.HIDE;
        }

        ticks++;
        // With delay 5 and max 600, the 606th counted tick returns EXPIRED.
        if (ticks > maxArmedSeconds + delaySeconds) {
            return Tick.EXPIRED;
        }

        // Back on the host, the next activity starts a fresh delay.
        if (resumed == unity) {
            reset();
            return Tick.HIDE;
        }
        // Hidden without a reset; the tick still counts toward expiry.
        if (debugging) {
            return Tick.HIDE;
        }

        // The delay is counted for the first non-Unity activity seen.
        if (adActivity == null) {
            adActivity = resumed;
        }
        // Another activity on top hides the button. presentedSeconds is kept and resumes when the
        // tracked activity returns.
        if (resumed != adActivity) {
            return Tick.HIDE;
        }

        presentedSeconds++;
        // With delay 3, ticks give NONE, NONE, then SHOW, and SHOW every second after that. A
        // delay of 0 or less shows on the first counted tick.
        return presentedSeconds >= delaySeconds ? Tick.SHOW : Tick.NONE;
    }

    void onDestroyed(Object a) {
        // Compared by identity. Activities other than the tracked one are ignored.
        if (a == adActivity) {
            reset();
        }
    }

    private void reset() {
        adActivity = null;
        presentedSeconds = 0;
    }
}
