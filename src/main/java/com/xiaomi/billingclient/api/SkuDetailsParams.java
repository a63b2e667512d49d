/*
 * Collects the product IDs and type that querySkuDetailsAsync sends to the service page as "skus"
 * and "skuType". The builder starts with an empty list and INAPP, so build() with no setters asks
 * for no products.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The products to look up, and their BillingClient.SkuType.
 */
public class SkuDetailsParams {
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public List<String> getSkusList() {
        return skusList;
    }

    @NonNull
    public String getSkuType() {
        return skuType;
    }

    public static class Builder {
        private List<String> skusList = new ArrayList<>();
        private String skuType = BillingClient.SkuType.INAPP;

        private Builder() {
        }

        @NonNull
        public Builder setSkusList(@NonNull List<String> skusList) {
            // Copies the caller's list, so changing that list after this call doesn't change the
            // request; build() then hands this copy to the params without copying again.
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        @NonNull
        public Builder setType(@BillingClient.SkuType @NonNull String type) {
            this.skuType = type;
            return this;
        }

        @NonNull
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, skuType);
        }
    }
}
