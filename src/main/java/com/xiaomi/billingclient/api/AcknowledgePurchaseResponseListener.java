package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the answer of acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
