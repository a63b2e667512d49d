/*
 * Pairs a response code with a debug message that can't change after build(). The builder starts
 * from code 0 and an empty message, so build() with no setters gives exactly that pair.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * The outcome of a call: a BillingClient.BillingResponseCode and a message for the developer.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return debugMessage;
    }

    public static final class Builder {
        private int responseCode;
        /**
         * Starts empty rather than null, so getDebugMessage keeps its non-null annotation true
         * when setDebugMessage is never called.
         */
        private String debugMessage = "";

        private Builder() {
        }

        @NonNull
        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public Builder setDebugMessage(@NonNull String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        @NonNull
        public BillingResult build() {
            return new BillingResult(responseCode, debugMessage);
        }
    }
}
