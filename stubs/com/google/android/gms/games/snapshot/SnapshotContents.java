/*
 * Stand-in for Play Games Services v2's snapshot contents (not served): the bytes in memory, and
 * whether the snapshot holding them has been closed.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] data;
    private boolean closed;

    SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The stand-in SnapshotsClient's own bookkeeping: commitAndClose and discardAndClose call it. */
    public void close() {
        closed = true;
    }
}
