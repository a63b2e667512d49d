package com.xiaomi.billingclient.callback;

/**
 * Receives the value of a script evaluated in a page.
 */
public interface JsResultCallback {
    void onResult(String value);
}
