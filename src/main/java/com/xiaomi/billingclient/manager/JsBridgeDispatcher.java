package com.xiaomi.billingclient.manager;

import android.text.TextUtils;

import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.callback.JsCallback;
import com.xiaomi.billingclient.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

/**
 * Reads what the pages send back: a service answer {"code": int, "message": string, "data": {...}},
 * and purchases, as one JSON object or an array of them.
 */
public class JsBridgeDispatcher {
    private static final String TAG = "JsBridgeDispatcher";

    /** Throws JSONException when the answer is not JSON or has no code; the callback is then not called. */
    public static void dispatch(String json, JsCallback callback) throws JSONException {
        JSONObject answer = new JSONObject(json);
        JSONObject data = answer.optJSONObject("data");
        callback.onResult(answer.getInt("code"), answer.optString("message"), data == null ? new JSONObject() : data);
    }

    /** Adds the purchases in json to the list; what is not purchase JSON is logged and left out. */
    public static void parsePurchases(List<Purchase> purchases, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            for (int i = 0; i < array.length(); i++) {
                purchases.add(new Purchase(array.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            Logger.log(TAG, "not purchase data: " + e.getMessage());
        }
    }
}
