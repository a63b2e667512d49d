/*
 * Stand-in for the InMobi Choice CMP SDK's IAB consent data (not served): the player's answer as a
 * TC string.
 */
package com.inmobi.choice.core.model;

public class TCData {
    private final String tcString;

    public TCData(String tcString) {
        this.tcString = tcString;
    }

    public String getTcString() {
        return tcString;
    }
}
