/*
 * Stand-in for Play Games Services v2's saved-game snapshot (not served): its name and the stored
 * version it was opened from are the stand-in SnapshotsClient's own bookkeeping.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    public final String name;
    public final int version;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(String name, int version, long lastModified, byte[] data) {
        this.name = name;
        this.version = version;
        this.metadata = new SnapshotMetadata(lastModified);
        this.contents = new SnapshotContents(data);
    }

    /** A snapshot of the same name holding a copy of these bytes. */
    public Snapshot copy(int version, long lastModified) {
        return new Snapshot(name, version, lastModified, contents.data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
