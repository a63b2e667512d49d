/*
 * Exercises PlayGamesManager over a Robolectric activity, where answers arrive through the main
 * looper, so each step idles it before results are read. Answers collect in one list in arrival
 * order, and each test compares the whole list at once. Two tests save one key several times
 * before idling, so the saves are pending together; the loads show which one wins, or that none
 * does.
 */
package com.cydanix.playgamesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesManagerTest {
    private final PlayGamesManager manager =
            new PlayGamesManager(Robolectric.buildActivity(Activity.class).setup().get());
    private final List<Object> results = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the result and then the info, dropping the message, and idles so both are in the
     * list before returning.
     */
    private void load(String key) {
        manager.loadStringFromCloud(key, (result, info, message) -> {
            results.add(result);
            results.add(info);
        });
        idle();
    }

    // Sign-in state lasts for the process, so the sign-in steps stay in this one test.
    @Test
    public void signsInSavesAndLoads() {
        manager.isAuthenticated(results::add);
        manager.authenticate(results::add);
        idle();
        manager.isAuthenticated(results::add);
        manager.saveStringToCloud("progress", "level=12", (result, info) -> results.add(result));
        idle();
        load("progress");
        // The first isAuthenticated answers 1, before authenticate has run; authenticate answers
        // 0, the second isAuthenticated 0, the save 1, and the load "level=12" with info 1.
        assertEquals(List.of(1, 0, 0, 1, "level=12", 1), results);
    }

    @Test
    public void withoutNetworkEachSignInCallReportsOnlyItsFailure() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.isAuthenticated(results::add);
        manager.authenticate(results::add);
        idle();
        // Each call answers once with its own code, 2 for isAuthenticated and 4 for authenticate.
        assertEquals(List.of(2, 4), results);
    }

    @Test
    public void conflictKeepsTheMostRecentlyModifiedSave() {
        manager.saveStringToCloud("race", "older", (result, info) -> { });
        manager.saveStringToCloud("race", "newer", (result, info) -> { });
        idle();
        load("race");
        assertEquals(List.of("newer", 1), results);
    }

    @Test
    public void conflictsStillOpenAfterElevenResolvesAreUnresolved() {
        for (int i = 0; i < 12; i++) {
            // Twelve saves are queued before one idle; the load then answers null with info -41
            // instead of any saved value.
            manager.saveStringToCloud("stormy", "save " + i, (result, info) -> { });
        }
        idle();
        load("stormy");
        assertNull(results.get(0));
        assertEquals(-41, results.get(1));
    }
}
