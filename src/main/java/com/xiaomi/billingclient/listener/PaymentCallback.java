package com.xiaomi.billingclient.listener;

import com.xiaomi.billingclient.api.PurchasesUpdatedListener;

/**
 * Follows ProxyBillingActivity's hand-over to the store app, and receives its result.
 */
public interface PaymentCallback extends PurchasesUpdatedListener {
    void onProxyCreated();

    void onLaunchStart();

    void onLaunchSuccess();

    void onLaunchFailed();
}
