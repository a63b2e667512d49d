/*
 * Stand-in for Play Games Services v2 (not served; a sign-in and cloud-save service): hands out the
 * sign-in and snapshot clients, whose state is kept for the whole process.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
