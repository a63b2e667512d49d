/*
 * Carries one SkuDetails from the builder to launchBillingFlow, which copies that product's
 * original JSON into the payment request. A builder never given setSkuDetails builds params whose
 * getSkuDetails returns null, despite the annotation.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * What launchBillingFlow buys: the product from a querySkuDetailsAsync answer.
 */
public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        @NonNull
        public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            // The builder's reference is copied into the params, so a later setSkuDetails on the
            // same builder doesn't change params already built.
            return new BillingFlowParams(skuDetails);
        }
    }
}
