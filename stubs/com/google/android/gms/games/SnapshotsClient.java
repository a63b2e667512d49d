/*
 * Stand-in for Play Games Services v2 saved games (not served; a cloud-save service). Snapshots are
 * kept in memory per name for the whole process. open(name, true, ...) creates a missing one. A
 * commit of a snapshot opened before the stored one last changed is kept as a conflict, and the
 * next open reports it; resolveConflict keeps the chosen snapshot. commitAndClose and
 * discardAndClose close the snapshot they are given.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Snapshot> stored = new HashMap<>();
    private static final Map<String, ArrayDeque<Snapshot>> conflicts = new HashMap<>();
    private static long lastModified;

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (stored) {
            if (!stored.containsKey(name)) {
                if (!createIfNotFound) {
                    return Tasks.forException(new IOException("No snapshot named " + name));
                }
                stored.put(name, new Snapshot(name, 0, 0L, new byte[0]));
                conflicts.put(name, new ArrayDeque<>());
            }
            return Tasks.forResult(current(name));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (stored) {
            snapshot.getSnapshotContents().close();
            Snapshot last = stored.get(snapshot.name);
            if (last.version == snapshot.version) {
                stored.put(snapshot.name, snapshot.copy(last.version + 1, now()));
                return Tasks.forResult(stored.get(snapshot.name).getMetadata());
            }
            Snapshot conflicting = snapshot.copy(snapshot.version, now());
            conflicts.get(snapshot.name).add(conflicting);
            return Tasks.forResult(conflicting.getMetadata());
        }
    }

    // Closes the snapshot and drops its changes: the stored one stays as it was.
    public Task<Void> discardAndClose(Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (stored) {
            conflicts.get(conflictId).poll();
            Snapshot last = stored.get(conflictId);
            stored.put(conflictId, snapshot.copy(last.version + 1, snapshot.getMetadata().getLastModifiedTimestamp()));
            return Tasks.forResult(current(conflictId));
        }
    }

    // The stored snapshot, or the oldest waiting conflict against it; the conflict id is the name.
    private static DataOrConflict<Snapshot> current(String name) {
        Snapshot last = stored.get(name);
        Snapshot copy = last.copy(last.version, last.getMetadata().getLastModifiedTimestamp());
        Snapshot conflicting = conflicts.get(name).peek();
        if (conflicting == null) {
            return new DataOrConflict<>(copy, null);
        }
        return new DataOrConflict<>(null, new SnapshotConflict(name, copy, conflicting));
    }

    // Modification times only grow, even for two commits within one millisecond.
    private static long now() {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        return lastModified;
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
