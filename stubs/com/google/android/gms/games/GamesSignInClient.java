/*
 * Stand-in for Play Games Services v2 sign-in (not served): no player is signed in until signIn(),
 * which signs in a local player for the rest of the process. Without a connected network the
 * service can't be reached, and both calls fail.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static boolean signedIn;
    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        }
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        if (isAuthenticated().isSuccessful()) {
            signedIn = true;
        }
        return isAuthenticated();
    }
}
