package com.xiaomi.billingclient.callback;

import org.json.JSONObject;

/**
 * Receives a service page's answer, as JsBridgeDispatcher reads it from the page's JSON.
 */
public interface JsCallback {
    void onResult(int code, String message, JSONObject data);
}
