package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the result of a purchase flow, and the purchases it made.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
