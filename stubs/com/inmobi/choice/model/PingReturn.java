/*
 * Stand-in for the InMobi Choice CMP SDK's status report (not served).
 */
package com.inmobi.choice.model;

public class PingReturn {
    private final boolean cmpLoaded;
    private final String displayStatus;

    public PingReturn(boolean cmpLoaded, String displayStatus) {
        this.cmpLoaded = cmpLoaded;
        this.displayStatus = displayStatus;
    }
}
