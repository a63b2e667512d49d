/*
 * Gets querySkuDetailsAsync's answer; entries that fail to parse are dropped from the list.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the answer of querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<SkuDetails> skuDetailsList);
}
