/*
 * Stand-in for the InMobi Choice CMP SDK's error (not served).
 */
package com.inmobi.choice.model;

public class ChoiceError {
    private final String message;

    public ChoiceError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
