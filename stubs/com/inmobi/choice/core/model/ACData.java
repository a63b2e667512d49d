/*
 * Stand-in for the InMobi Choice CMP SDK's Google additional-consent data (not served).
 */
package com.inmobi.choice.core.model;

public class ACData {
    private final boolean consentGiven;

    public ACData(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }
}
