/*
 * Stand-in for Play Games Services v2's snapshot contents (not served): the bytes in memory.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] data;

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
}
