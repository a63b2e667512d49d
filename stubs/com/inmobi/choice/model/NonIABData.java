/*
 * Stand-in for the InMobi Choice CMP SDK's non-IAB vendor consent (not served).
 */
package com.inmobi.choice.model;

public class NonIABData {
    private final boolean consentGiven;

    public NonIABData(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }
}
