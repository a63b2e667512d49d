/*
 * Wraps Google Play Games sign-in and saved-game snapshots behind callback interfaces that report
 * plain ints and strings. The constructor initializes the SDK and stores the sign-in and snapshot
 * clients in static fields, so every instance uses the clients made for the most recently
 * constructed non-null activity. Loading and saving both open a snapshot by key, route any
 * conflict through processSnapshotOpenResult, then hand the chosen snapshot to loadSnapshotData or
 * saveSnapshot, which read or write it and close it. Load and save outcomes are posted to the UI
 * thread through the stored activity, while authentication outcomes are passed straight from the
 * task listeners.
 */
package com.cydanix.playgamesmanager;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class PlayGamesManager {
    private static final int RC_SAVED_GAMES = 9009;
    /**
     * Static, so shared by all instances and replaced by each constructor call that gets past the
     * null check; null until the first such call.
     */
    private static GamesSignInClient _signInClient;
    private static SnapshotsClient _snapshotClient;
    /**
     * Used for runOnUiThread and for the snapshot clients fetched inside the helpers; stays null
     * if the constructor receives null.
     */
    private Activity activity;

    private static final String TAG = "CLOUD";
    /**
     * Caps the recursion in processSnapshotOpenResult: retry counts 0 through 10 each resolve
     * once, so at most 11 resolveConflict calls are made before the task fails.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    public interface CloudSaveCallback {
        /**
         * result is a CloudWriteResult code; info is the text from errorInfoFromException, null on
         * success.
         */
        void onCloudSaveComplete(int result, String info);
    }

    public interface CloudLoadCallback {
        /**
         * Called with the decoded save text (null on error), a CloudReadResult code, and error
         * text (null on success).
         */
        void onCloudLoadComplete(String result, int info, String message);
    }

    public interface AuthenticationCallback {
        /**
         * Receives a SignInResult ordinal: 0 Success, 1 NotAuthenticated, 2 PlayGamesNotWorking, 3
         * SilentSignInFailed, 4 Failed.
         */
        void onAuthenticationComplete(int authenticationResult);
    }

    /**
     * Reported by ordinal, so reordering or inserting constants changes the numbers callers
     * receive.
     */
    private enum SignInResult
    {
        Success,
        NotAuthenticated,
        PlayGamesNotWorking,
        SilentSignInFailed, Failed
    };


    /**
     * Codes sent to CloudSaveCallback: 1 for success and negatives for errors; -40 and -41 carry
     * the same meaning as in CloudReadResult.
     */
    private enum CloudWriteResult
    {
        Success(1),
        PlayGamesConnectionError(-40),
        UnresolvedConflict(-41),
        CommitCloseError(-44),
        ErrorWritingToSnapshot(-45);

        private final int id;
        CloudWriteResult(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    /**
     * Codes sent to CloudLoadCallback, sharing 1, -40 and -41 with the write codes.
     */
    private enum CloudReadResult
    {
        Success(1),
        PlayGamesConnectionError(-40),
        UnresolvedConflict(-41),
        ErrorReadingBytes(-42),
        ErrorReadingSnapshot(-43);

        private final int id;
        CloudReadResult(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    public PlayGamesManager(Activity context) {
        // With a null activity nothing is initialized, and the static clients keep whatever an
        // earlier instance set.
        if (context == null) {
            Log.e(TAG, "No activity found");
            return;
        }

        try {
            activity = context;
            // Unavailability is only logged; SDK initialization and client creation still go
            // ahead.
            if (! checkPlayServices()) {
                Log.d(TAG, "Play services is not available");
            }

            Log.d(TAG, "Initializing PlayGamesSdk");
            PlayGamesSdk.initialize(context);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing sdk", e);
        }

        // Outside the try, so the clients are created even if initialization threw.
        _snapshotClient = PlayGames.getSnapshotsClient(context);
        _signInClient = PlayGames.getGamesSignInClient(context);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
        // Any result other than SUCCESS returns false; the resolvable split only changes the log
        // message.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.e(TAG, "GooglePlayAPI is not available: Resolvable - Result Code: " + resultCode);
            } else {
                Log.e(TAG, "GooglePlayAPI is not available: NOT Resolvable - Result Code: " + resultCode);
            }
            return false;
        } else {
            Log.d(TAG, "GooglePlayAPI is available - Result Code: " + resultCode);
        }
        return true;
    }

    /**
     * Builds the error text passed to callbacks: null for no exception, "ApiException#" plus
     * status code and message for API errors (status 7 with message m gives "ApiException#7 m"),
     * otherwise simple class name and message, such as "IOException: m".
     */
    private static String errorInfoFromException(Exception e) {
        if (e == null) {
            return null;
        }
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            return "ApiException#"+apiException.getStatusCode() + " " + e.getMessage();
        }
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    // Picks whichever side of the conflict was modified most recently
    private static Snapshot getResolvedSnapshot(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict, Snapshot snapshot) {
        Snapshot conflictingSnapshot = dataOrConflict.getConflict().getConflictingSnapshot();
        if (conflictingSnapshot.getMetadata().getLastModifiedTimestamp()
                > snapshot.getMetadata().getLastModifiedTimestamp()) {
            return conflictingSnapshot;
        }
        return snapshot;
    }

    /**
     * Decodes with the platform default charset, the same one saveSnapshot uses in getBytes(), so
     * the two must change together. Only IOException is turned into ErrorReadingSnapshot. Either
     * way the snapshot is then discarded and closed, as loading changes nothing in it.
     */
    private void loadSnapshotData(Snapshot snapshot, CloudLoadCallback callback) {
        String data;
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            data = new String(bytes);

            activity.runOnUiThread(() -> {
                callback.onCloudLoadComplete(data, CloudReadResult.Success.getValue(), null);
            });

        } catch (IOException e) {
            Log.d(TAG, "Couldn't read snapshot data", e);
            activity.runOnUiThread(() -> {
                callback.onCloudLoadComplete(null, CloudReadResult.ErrorReadingSnapshot.getValue(), errorInfoFromException(e));
            });
        } finally {
            // The callback only receives the decoded String, so discarding right after posting it
            // does not affect the data; discarding also runs when a runtime exception escapes the
            // try.
            PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);
        }
    }

    /**
     * Exceptions thrown while writing or starting the commit give ErrorWritingToSnapshot, and a
     * snapshot still open then is discarded and closed; a failed commit task gives CommitCloseError.
     */
    private void saveSnapshot(Snapshot snapshot,  String saveData, CloudSaveCallback callback) {
        try {
            // A null saveData throws here and is reported as ErrorWritingToSnapshot through the
            // catch below.
            snapshot.getSnapshotContents().writeBytes(saveData.getBytes());

            SnapshotMetadataChange metadataChange =
                    new SnapshotMetadataChange.Builder()
                            .setDescription("Saved game data").build();
            SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
            Task<SnapshotMetadata> commitTask = snapshotsClient.commitAndClose(snapshot, metadataChange);

            // Runs asynchronously: the method returns before either listener fires, and the
            // callback is posted later from one of them.
            commitTask.addOnSuccessListener(saveTask -> {
                        Log.d(TAG, "Successfully saved snapshot");
                        activity.runOnUiThread(() -> {
                            callback.onCloudSaveComplete(CloudWriteResult.Success.getValue(), null);
                        });
                    })
                    .addOnFailureListener(e -> {
                        Log.d(TAG, "Couldn't commit and close snapshot", e);
                        activity.runOnUiThread(() -> {
                            callback.onCloudSaveComplete(CloudWriteResult.CommitCloseError.getValue(), errorInfoFromException(e));
                        });
                    });

        } catch (Exception e) {
            Log.d(TAG, "Couldn't write to snapshot", e);
            activity.runOnUiThread(() -> {
                callback.onCloudSaveComplete(CloudWriteResult.ErrorWritingToSnapshot.getValue(), errorInfoFromException(e));
            });
            // Checked so that snapshot contents already closed are not discarded a second time.
            if (!snapshot.getSnapshotContents().isClosed()) {
                PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);
            }
        }
    }

    /**
     * Checks the current state first and calls signIn() only when the check succeeds and does not
     * report an authenticated player; a failed check reports Failed.
     */
    public void authenticate(AuthenticationCallback authenticationCallback) {
        try {
            // Callbacks here are invoked directly from the task listeners rather than through
            // runOnUiThread.
            _signInClient.isAuthenticated().addOnSuccessListener(authenticationResult -> {
                        if (authenticationResult.isAuthenticated()) {
                            Log.d(TAG, "Already authenticated");
                            authenticationCallback.onAuthenticationComplete(SignInResult.Success.ordinal());
                        } else {
                            Log.d(TAG, "Not authenticated, attempting silent sign-in");
                            _signInClient.signIn().addOnCompleteListener(signInTask -> {
                                        // Short-circuiting keeps getResult() from being called on
                                        // a failed task, where it would throw; a failed task and
                                        // an unauthenticated result both map to
                                        // SilentSignInFailed.
                                        if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()) {
                                            Log.d(TAG, "Silent sign-in succeeded");
                                            authenticationCallback.onAuthenticationComplete(SignInResult.Success.ordinal());
                                        } else {
                                            Log.d(TAG, "Silent sign-in failed");
                                            authenticationCallback.onAuthenticationComplete(SignInResult.SilentSignInFailed.ordinal());
                                        }
                                    }
                            );
                        }
                    }
            ).addOnFailureListener((e) -> {
                Log.e(TAG, "Error cloud sign in", e);
                authenticationCallback.onAuthenticationComplete(SignInResult.Failed.ordinal());
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while authenticating");
            authenticationCallback.onAuthenticationComplete(SignInResult.Failed.ordinal());
        }
    }

    /**
     * Only reports the current state and never starts a sign-in; a failed check reports
     * PlayGamesNotWorking.
     */
    public void isAuthenticated(AuthenticationCallback authenticationCallback) {
        // With no try/catch here, a synchronous exception such as a null _signInClient reaches the
        // caller instead of a callback.
        _signInClient.isAuthenticated().addOnSuccessListener(authenticationResult -> {
            if (authenticationResult.isAuthenticated()) {
                Log.d(TAG, "Authenticated");
                authenticationCallback.onAuthenticationComplete(SignInResult.Success.ordinal());
            } else {
                Log.d(TAG, "Not authenticated");
                authenticationCallback.onAuthenticationComplete(SignInResult.NotAuthenticated.ordinal());
            }
        })
        .addOnFailureListener(e -> {
            Log.d(TAG, "Play games not working", e);
            authenticationCallback.onAuthenticationComplete(SignInResult.PlayGamesNotWorking.ordinal());
        });
    }

    public void loadStringFromCloud(String key, CloudLoadCallback callback) {
        Log.d(TAG, "Loading from cloud. Key: " + key);

        // The true flag creates the snapshot when the key has none, so a new key does not make
        // open fail.
        _snapshotClient.open(key, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(dataOrConflict -> {
                    if (dataOrConflict.isConflict()) {
                        // Starts at retry 0; a failed resolve or running out of retries becomes
                        // UnresolvedConflict (-41).
                        processSnapshotOpenResult(dataOrConflict, 0)
                                .addOnSuccessListener(resolvedSnapshot -> {
                                    loadSnapshotData(resolvedSnapshot, callback);
                                })
                                .addOnFailureListener(e -> {
                                    Log.e(TAG, "Error processing conflict data", e);
                                    activity.runOnUiThread(() -> {
                                        callback.onCloudLoadComplete(null, CloudReadResult.UnresolvedConflict.getValue(), errorInfoFromException(e));
                                    });
                                });
                    } else {
                        loadSnapshotData(dataOrConflict.getData(), callback);
                    }
                })
                .addOnFailureListener(e -> {
                    // Failure of open itself, before any snapshot exists, is reported as
                    // PlayGamesConnectionError (-40).
                    Log.d(TAG, "Couldn't connect play games", e);
                    activity.runOnUiThread(() -> {
                        callback.onCloudLoadComplete(null, CloudReadResult.PlayGamesConnectionError.getValue(), errorInfoFromException(e));
                    });
                });
    }

    /**
     * Returns a task for a snapshot with no pending conflict, resolving recursively: each level
     * keeps the newer side, calls resolveConflict, and feeds its result back in with retryCount +
     * 1.
     */
    Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict, final int retryCount) {

        if (!dataOrConflict.isConflict()) {
            Log.d(TAG, "No snapshot conflicts.");

            // An already-completed task lets callers treat the no-conflict case the same as a
            // resolved one.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(dataOrConflict.getData());
            return source.getTask();
        }

        Log.d(TAG, "Snapshots have conflicts, resolving... Retry Count: " + retryCount);

        // Handle conflict: Get conflicting snapshots
        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();

        // Resolve conflict by choosing the snapshot modified most recently
        long snapshotTS = snapshot.getMetadata().getLastModifiedTimestamp();
        long conflictTS = conflictingSnapshot.getMetadata().getLastModifiedTimestamp();
        // Ties keep snapshot; timestamps 2000 and 1500 keep snapshot, while 1000 and 1500 pick
        // conflictingSnapshot.
        Snapshot resolvedSnapshot = snapshotTS < conflictTS ? conflictingSnapshot : snapshot;

        return PlayGames.getSnapshotsClient(activity)
                .resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>()
                {
                    @Override
                    public Task<Snapshot> then(
                            Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
                    {
                        // getResult() throws if resolveConflict failed, which fails the returned
                        // task; at retryCount 10 the exception is thrown even when the last
                        // resolution reported no conflict.
                        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                        } else {
                            Log.e(TAG, "Could not resolve snapshot conflicts");
                            throw new Exception("Could not resolve snapshot conflicts");
                        }
                    }
                });
    }

    /**
     * Uses the same open and conflict steps as loading. The snapshot that wins the conflict only
     * serves as the write target; its contents are replaced by saveData.
     */
    public void saveStringToCloud(String key, String saveData, CloudSaveCallback callback) {
        Log.d(TAG, "Saving to cloud. Key: " + key);

        // Same open flags as loading, so saving to a new key creates its snapshot.
        _snapshotClient.open(key, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(dataOrConflict -> {
                    if (dataOrConflict.isConflict()) {
                        processSnapshotOpenResult(dataOrConflict, 0)
                                .addOnSuccessListener(resolvedSnapshot -> {
                                    saveSnapshot(resolvedSnapshot, saveData, callback);
                                })
                                .addOnFailureListener(e -> {
                                    Log.e(TAG, "Error processing conflict data", e);
                                    activity.runOnUiThread(() -> {
                                        // A conflict that cannot be resolved gives -41, the same
                                        // number the read path uses.
                                        callback.onCloudSaveComplete(CloudWriteResult.UnresolvedConflict.getValue(), errorInfoFromException(e));
                                    });
                                });
                    } else {
                        saveSnapshot(dataOrConflict.getData(), saveData, callback);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "Couldn't connect play games", e);
                    // Failure of open itself is reported as PlayGamesConnectionError (-40), before
                    // any write is attempted.
                    activity.runOnUiThread(() -> {
                        callback.onCloudSaveComplete(CloudWriteResult.PlayGamesConnectionError.getValue(), errorInfoFromException(e));
                    });
                });
    }
}
