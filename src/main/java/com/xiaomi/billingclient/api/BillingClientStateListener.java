package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of startConnection, and the end of the connection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
