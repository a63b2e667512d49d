/*
 * Stand-in for Play Games Services v2's snapshot metadata (not served).
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final long lastModified;

    SnapshotMetadata(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }
}
