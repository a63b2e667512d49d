/*
 * Starts the external payment app for the SDK and turns its reply into a BillingResult for a
 * static PaymentCallback. onCreate reports each launch stage to the callback, builds the intent
 * with configureIntent and the forwarded extras, then starts it for request code 100.
 * onActivityResult always finishes the proxy, and only reports when it sees code 200 with data.
 * onDestroy reports PAYMENT_UNKNOWN if the activity closes without passing through
 * onActivityResult. It then clears the callback, so setCallback has to be called again before each
 * launch.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.listener.PaymentCallback;
import com.xiaomi.billingclient.manager.ClientInfoManager;
import com.xiaomi.billingclient.manager.JsBridgeDispatcher;
import com.xiaomi.billingclient.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class ProxyBillingActivity extends Activity {
    private static final String logTag = "ProxyBillingActivity";
    private boolean normalExit;
    /**
     * Static, so setCallback must run before the activity starts; it is read by every lifecycle
     * step and cleared in onDestroy.
     */
    private static PaymentCallback callback;
    private final int REQUEST_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once instead of starting the payment app a second time;
        // normalExit stays false, so onDestroy reports PAYMENT_UNKNOWN if a callback is set.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Logger.log(logTag, "onCreate");
        if (callback != null) {
            callback.onProxyCreated();
        }
        Logger.prepareActivity(this);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                if (callback != null) {
                    callback.onLaunchStart();
                }
                Intent callIntent = new Intent();
                configureIntent(this, callIntent);
                callIntent.putExtra("flag", "developer");
                callIntent.putExtra("packageName", intent.getStringExtra("packageName"));
                callIntent.putExtra("payInfo", intent.getStringExtra("payInfo"));
                callIntent.putExtra("sdkVersionCode", 109);
                // Copied last, so any caller extra with the same key, such as "flag", replaces the
                // value set above.
                callIntent.putExtras(intent.getExtras());
                // If no activity handles the action, this throws, so the catch reports
                // onLaunchFailed and onLaunchSuccess is skipped; onLaunchSuccess only means the
                // start call returned.
                startActivityForResult(callIntent, REQUEST_CODE);
                if (callback != null) {
                    callback.onLaunchSuccess();
                }
            } catch (Exception e) {
                Logger.log(logTag, "start launch fail = " + e.getMessage());
                if (callback != null) {
                    callback.onLaunchFailed();
                }
            }
        }
    }

    // picks the payment action matching the bound store app
    public static void configureIntent(Context context, Intent intent) {
        String bindType = ClientInfoManager.getInstance().getBindType();
        // An empty bind type is treated as the first package name below, so the default path is
        // used.
        if (Logger.isEmpty(new String[]{bindType})) {
            Logger.log(logTag, "bindType is empty, use default getApps");
            bindType = "com.xiaomi.mipicks";
        }
        if (TextUtils.equals(bindType, "com.xiaomi.mipicks")) {
            intent.setAction("com.xiaomi.global.payment.PAYMENT");
            // The primary action is kept only when Logger.isIntentAvailable finds a handler;
            // otherwise the reserve action is used without checking it. A bind type that matches
            // neither branch leaves the intent with no action.
            if (!Logger.isIntentAvailable(context, intent)) {
                Logger.log(logTag, "use reserve");
                intent.setAction("android.intent.action.PAYMENT");
            }
        } else if (TextUtils.equals(bindType, "com.xiaomi.discover")) {
            Logger.log(logTag, "use discover action start");
            intent.setAction("com.xiaomi.global.payment.PAYMENT_DISCOVER");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 200 with data reports. Any other result, such as the user backing out of the
        // payment app, still sets normalExit below, so no result is reported at all.
        if (requestCode == REQUEST_CODE && resultCode == 200 && data != null) {
            String backFlag = data.getStringExtra("backFlag");
            Logger.log(logTag, "flag = " + backFlag);
            BillingResult.Builder builder = BillingResult.newBuilder();
            ArrayList<Purchase> purchaseList = new ArrayList<>();
            // "cancel" maps to USER_CANCELED. "payment" with purchase data maps to OK and parses
            // it; without data it maps to PAYMENT_UNKNOWN. Any other flag reports the builder's
            // defaults with an empty list.
            if (TextUtils.equals(backFlag, "cancel")) {
                builder.setDebugMessage("User pressed back or canceled a dialog");
                builder.setResponseCode(BillingResponseCode.USER_CANCELED);
            } else if (TextUtils.equals(backFlag, "payment")) {
                String purchaseData = data.getStringExtra("purchase");
                if (Logger.isEmpty(new String[]{purchaseData})) {
                    builder.setDebugMessage("Payment unknown");
                    builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                } else {
                    builder.setDebugMessage("Payment success");
                    builder.setResponseCode(BillingResponseCode.OK);
                    JsBridgeDispatcher.parsePurchases(purchaseList, purchaseData);
                }
            }
            if (callback != null) {
                callback.onPurchasesUpdated(builder.build(), purchaseList);
            }
        }

        SystemClock.sleep(100);
        // Set before finish so onDestroy does not add a PAYMENT_UNKNOWN report after this path.
        normalExit = true;
        finish();
    }

    @Override
    public void onDestroy() {
        Logger.log(logTag, "onDestroy.mNormalExit == " + normalExit);
        if (!normalExit && callback != null) {
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setDebugMessage("Payment unknown");
            builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
            callback.onPurchasesUpdated(builder.build(), Collections.emptyList());
        }
        // Cleared on every destroy, including the restored-instance exit, so a stale callback is
        // not reused by the next launch.
        callback = null;
        super.onDestroy();
    }

    public static void setCallback(PaymentCallback callback) {
        ProxyBillingActivity.callback = callback;
    }
}
