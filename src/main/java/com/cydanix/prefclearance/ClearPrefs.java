/*
 * Runs a one-time cleanup of the app's "<package>.v2.playerprefs" SharedPreferences, removing
 * every key that matches a fixed set of prefixes and writing a marker so later calls skip the
 * work. It returns "removed|retained" counts after a cleanup, or just "|" when the marker already
 * holds 2.
 */
package com.cydanix.prefclearance;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ClearPrefs {
    public static String Execute(Context context) {
        String prefsName = context.getPackageName() + ".v2.playerprefs";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing marker reads as 0, and only the exact value 2 skips; any other stored value
        // runs the cleanup again.
        int clearVersion = prefs.getInt("cleared_bad_keys_5_0_0", 0);
        if (clearVersion == 2) {
            return "|";
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Removals are queued in the editor and only applied at apply(), so the loop walks the
        // entries as they were read.
        Map<String, ?> allEntries = prefs.getAll();
        int totalKeys = allEntries.size();
        int removedCount = 0;

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();

            // The last clause also catches other tournament keys ending in _rank, such as
            // tournament_week_rank; the marker key matches none of these, so it is kept.
            boolean shouldRemove =
                    key.startsWith("daily_quest_medal_cell_number_") ||
                    key.startsWith("combo_") ||
                    key.startsWith("tournament_introduction_popup_status_") ||
                    key.startsWith("tournament_started_") ||
                    key.startsWith("tournament_start_leaderboard_status_") ||
                    key.startsWith("tournament_end_leaderboard_status_") ||
                    key.startsWith("tournament_leaderboard_claim_") ||
                    key.startsWith("tournament_first_endgame_anim_") ||
                    key.startsWith("tournament_user_rank_") ||
                    key.startsWith("tournament_player_start_date_") ||
                    key.startsWith("tournament_player_end_date_") ||
                    key.startsWith("tournament_first_level_passed_") ||
                    key.startsWith("tournament_variant_") ||
                    key.startsWith("tournament_premium_avatar_logic_") ||
                    key.startsWith("tournament_competitor_count_") ||
                    key.startsWith("tournament_prize_logic_") ||
                    key.startsWith("tournament_butterfly_found_dict_") ||
                    key.startsWith("tournament_butterfly_opened_dict_") ||
                    key.startsWith("tournament_competitor_data_") ||
                    key.startsWith("tournament_random_seed_") ||
                    key.startsWith("tournament_competitor_nick_data_") ||
                    (key.startsWith("tournament_") && key.endsWith("_rank"));

            if (shouldRemove) {
                editor.remove(key);
                removedCount++;
            }
        }

        editor.putInt("cleared_bad_keys_5_0_0", 2);
        // apply() writes in the background, so the result string is returned before the changes
        // reach disk.
        editor.apply();

        // Counts come from the entries read before the marker is written: with 10 keys of which 3
        // match, the result is "3|7".
        int retainedCount = totalKeys - removedCount;
        return removedCount + "|" + retainedCount;
    }
}
