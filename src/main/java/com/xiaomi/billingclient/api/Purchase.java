/*
 * Keeps a purchase's JSON text as given, next to a parsed copy that the getters read. The
 * constructor throws JSONException for text that isn't a JSON object.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the payment service describes it in JSON.
 */
public class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    public Purchase(@NonNull String jsonPurchaseInfo) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    @NonNull
    public String getPurchaseToken() {
        // optString gives an empty string, not null, when the JSON has no "purchaseToken".
        return parsedJson.optString("purchaseToken");
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }
}
