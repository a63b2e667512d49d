package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the answer of consumeAsync.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
