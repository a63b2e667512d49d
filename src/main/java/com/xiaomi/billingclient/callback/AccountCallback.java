package com.xiaomi.billingclient.callback;

/**
 * Receives the account of the player, as JSON, or a failure.
 */
public interface AccountCallback {
    void onSuccess(String json);

    void onFailure();
}
