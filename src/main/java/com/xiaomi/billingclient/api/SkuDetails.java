/*
 * Holds one product's JSON text and a parsed copy. BillingManager builds one per element of the
 * page's "skuDetails" array, and launchBillingFlow reparses getOriginalJson into its payment
 * request.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the payment service describes it in JSON.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(@NonNull String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    @NonNull
    public String getSku() {
        return parsedJson.optString("productId");
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }
}
