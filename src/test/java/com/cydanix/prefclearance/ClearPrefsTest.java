/*
 * Checks ClearPrefs.Execute against the game's player-prefs file. It removes keys matching its
 * patterns, writes the marker key cleared_bad_keys_5_0_0, and answers two counts joined by "|".
 * Once the marker holds 2, a run changes nothing and answers "|".
 */
package com.cydanix.prefclearance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ClearPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences("com.cydanix.wow.v2.playerprefs", Context.MODE_PRIVATE);

    @Test
    public void removesListedKeysOnceThenAnswersBar() {
        prefs.edit().putInt("combo_3", 1).putString("tournament_variant_7", "b")
                .putInt("tournament_week_rank", 4).putInt("tournament_week", 2).putInt("coins", 9).apply();

        // combo_3, tournament_variant_7 and tournament_week_rank go; tournament_week, which only
        // starts like a removed key, stays, as does coins.
        assertEquals("3|2", ClearPrefs.Execute(context));
        assertEquals(new TreeSet<>(Set.of("tournament_week", "coins", "cleared_bad_keys_5_0_0")),
                new TreeSet<>(prefs.getAll().keySet()));

        prefs.edit().putInt("combo_4", 1).apply();
        // With the marker at 2, a new combo key is kept and both counts are empty.
        assertEquals("|", ClearPrefs.Execute(context));
        assertEquals(1, prefs.getInt("combo_4", 0));
    }

    @Test
    public void anyMarkerValueButTwoRunsThePassAgain() {
        // A marker of 1 does not stop the pass, and after it the marker is 2.
        prefs.edit().putInt("cleared_bad_keys_5_0_0", 1).putInt("daily_quest_medal_cell_number_2", 5).apply();

        assertEquals("1|1", ClearPrefs.Execute(context));
        assertEquals(2, prefs.getInt("cleared_bad_keys_5_0_0", 0));
    }
}
