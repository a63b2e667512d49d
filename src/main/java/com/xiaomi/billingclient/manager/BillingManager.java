/*
 * Runs each service call as a request to a web page: request, on the main thread, creates a hidden
 * SdkWebView, loads serviceUrl with the action and JSON params as query parameters, calls
 * window.startRequest() once the page reports loaded, and arms a timeout. The page's answer, the
 * timeout or endConnection ends the request through sendResultToH5, and only the first of them
 * reaches the callback, because the view must still be in pendingRequests. Methods going through
 * call fail until startConnection has succeeded, and launchBillingFlow hands the payment to the
 * store app or the payment page.
 */
package com.xiaomi.billingclient.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;
import com.xiaomi.billingclient.callback.AccountCallback;
import com.xiaomi.billingclient.callback.JsCallback;
import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.controller.window.FloatWindowManager;
import com.xiaomi.billingclient.listener.PageLoadListener;
import com.xiaomi.billingclient.listener.PaymentCallback;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;
import com.xiaomi.billingclient.utils.DeviceUtils;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.utils.PreferenceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's core, behind every BillingClient. Each request to the payment service loads the
 * service page in a hidden SdkWebView, with the request in the page's URL; the page answers through
 * IapJsKit.valueCallBack, which JsBridgeDispatcher reads. All answers come on the main thread.
 */
public class BillingManager {
    private static final String TAG = "BillingManager";
    /**
     * Fifteen seconds, counted from loading the service page, so page load and the service's
     * answer share it before SERVICE_TIMEOUT.
     */
    static final long SERVICE_TIMEOUT_MS = 15000;
    private static final BillingManager INSTANCE = new BillingManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests waiting for the page's answer; endConnection ends them. */
    final List<SdkWebView> pendingRequests = new ArrayList<>();
    /**
     * The application context set by init; request builds each web view on it, so init must run
     * before any request.
     */
    private Context context;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    /**
     * True only after a connect answer with OK; call and launchBillingFlow refuse work while it is
     * false, and endConnection clears it.
     */
    private boolean ready;

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context rather than the caller's activity lets this singleton
        // outlive that activity.
        this.context = context.getApplicationContext();
        ClientInfoManager.getInstance().setPackageName(context.getPackageName());
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        JSONObject params = new JSONObject();
        put(params, "packageName", ClientInfoManager.getInstance().getPackageName());
        // connect goes through request, not call, since ready is still false here and call would
        // refuse it.
        request("connect", params, (code, message, data) -> {
            // Any non-OK answer, including a timeout or no network, leaves the client not ready,
            // even after an earlier successful connect.
            ready = code == BillingResponseCode.OK;
            if (ready) {
                // The bindType kept here is what getPluginVersionCode looks up as a package name.
                ClientInfoManager.getInstance().setBindType(data.optString("bindType"));
            }
            listener.onBillingSetupFinished(result(code, message));
        });
    }

    public void endConnection() {
        ready = false;
        // Works on a copy so pendingRequests can change while the loop runs; each pending request
        // gets SERVICE_DISCONNECTED unless the page has already answered.
        for (SdkWebView webView : new ArrayList<>(pendingRequests)) {
            answer(webView, BillingResponseCode.SERVICE_DISCONNECTED, "Connection ended");
        }
        // The listener hears of the disconnect once; clearing it keeps a second endConnection
        // silent until startConnection sets a new one.
        if (stateListener != null) {
            stateListener.onBillingServiceDisconnected();
            stateListener = null;
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        JSONObject request = new JSONObject();
        put(request, "skuType", params.getSkuType());
        // The list becomes a JSON array of strings, e.g. ["gold_100","gem_5"], sent as the "skus"
        // field.
        put(request, "skus", new JSONArray(params.getSkusList()));
        call("querySkuDetails", request, (code, message, data) -> {
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            JSONArray array = data.optJSONArray("skuDetails");
            // A missing or non-array "skuDetails" gives null, which the condition treats as no
            // elements; an error answer, such as no network with its empty data, reaches the
            // listener with its code and an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    skuDetailsList.add(new SkuDetails(array.getJSONObject(i).toString()));
                } catch (JSONException e) {
                    Logger.log(TAG, "not SKU data: " + e.getMessage());
                }
            }
            listener.onSkuDetailsResponse(result(code, message), skuDetailsList);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        JSONObject request = new JSONObject();
        put(request, "skuType", skuType);
        call("queryPurchases", request, (code, message, data) -> {
            List<Purchase> purchases = new ArrayList<>();
            // optString turns a missing field into an empty string for the parser.
            JsBridgeDispatcher.parsePurchases(purchases, data.optString("purchases"));
            listener.onQueryPurchasesResponse(result(code, message), purchases);
        });
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        JSONObject request = new JSONObject();
        put(request, "purchaseToken", purchaseToken);
        // The listener gets back the token it passed in, so several consumes in flight can be told
        // apart.
        call("consume", request, (code, message, data) ->
                listener.onConsumeResponse(result(code, message), purchaseToken));
    }

    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        JSONObject request = new JSONObject();
        put(request, "purchaseToken", purchaseToken);
        call("acknowledge", request, (code, message, data) ->
                listener.onAcknowledgePurchaseResponse(result(code, message)));
    }

    public void getUserInfo(AccountCallback callback) {
        // getUserInfo and login use request, not call, so they skip the ready check and work
        // before startConnection.
        request("getUserInfo", new JSONObject(), account(callback));
    }

    public void login(AccountCallback callback) {
        request("login", new JSONObject(), account(callback));
    }

    /** Sends a statistics event; its answer is only logged. */
    public void reportEvent(String eventName, JSONObject eventArgs) {
        JSONObject request = new JSONObject();
        put(request, "eventName", eventName);
        put(request, "eventArgs", eventArgs);
        // Sent through request, not call, so events go out even while not connected.
        request("reportEvent", request, (code, message, data) ->
                Logger.debug(TAG, "reportEvent " + eventName + ": " + code));
    }

    /**
     * Opens the payment: in the bound store app through ProxyBillingActivity when that app handles
     * the payment action, else on the payment page. The result reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike the call-based methods, this answers at once by returning the failure instead of
        // posting it.
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }
        JSONObject payInfo = new JSONObject();
        try {
            payInfo.put("packageName", ClientInfoManager.getInstance().getPackageName());
            // Reparsing the original JSON puts the product into payInfo as a nested object rather
            // than a quoted string; text that doesn't parse gives DEVELOPER_ERROR.
            payInfo.put("skuDetails", new JSONObject(params.getSkuDetails().getOriginalJson()));
        } catch (JSONException e) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Bad SKU details: " + e.getMessage());
        }
        Intent storePayment = new Intent();
        // configureIntent may set an action; with none, or with no app to handle it, the payment
        // page is used.
        ProxyBillingActivity.configureIntent(activity, storePayment);
        Intent intent;
        if (storePayment.getAction() != null && Logger.isIntentAvailable(activity, storePayment)) {
            // The store path reads purchasesUpdatedListener when the result arrives, through
            // StorePaymentCallback; the web path hands over the listener as it is now.
            ProxyBillingActivity.setCallback(new StorePaymentCallback());
            intent = new Intent(activity, ProxyBillingActivity.class);
        } else {
            ClientPaymentWebActivity.setPurchaseListener(purchasesUpdatedListener);
            intent = new Intent(activity, ClientPaymentWebActivity.class);
        }
        intent.putExtra("packageName", ClientInfoManager.getInstance().getPackageName());
        intent.putExtra("payInfo", payInfo.toString());
        activity.startActivity(intent);
        // OK means only that an activity was started; the purchase result comes later through the
        // PurchasesUpdatedListener.
        return result(BillingResponseCode.OK, "Payment started");
    }

    /** Takes BillingClient.OrientationType, whose values are ActivityInfo's. */
    public void setScreenOrientation(int orientationType) {
        SdkDebugConfig.screenOrientation = orientationType;
    }

    public void enableFloatView(Activity activity) {
        // The preference persists, so later attach calls show the ball again until
        // dismissFloatView turns it off.
        PreferenceUtils.putBoolean(activity, "float_ball_status", true);
        FloatWindowManager.getInstance().attach(activity);
    }

    public void dismissFloatView() {
        // Uses the application context from init, since no activity is passed.
        PreferenceUtils.putBoolean(context, "float_ball_status", false);
        FloatWindowManager.getInstance().detach();
    }

    /** The bound store app's version code, or -1 when it is not installed. */
    public int getPluginVersionCode() {
        String bindType = ClientInfoManager.getInstance().getBindType();
        // Without a bindType, as before a successful connect, there is no package to look up.
        if (Logger.isEmpty(new String[]{bindType})) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(bindType, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private void call(String action, JSONObject params, JsCallback callback) {
        // Posting the failure keeps the answer asynchronous and on the main thread, like a real
        // answer.
        if (!ready) {
            mainHandler.post(() -> callback.onResult(BillingResponseCode.SERVICE_DISCONNECTED,
                    "Service not connected", new JSONObject()));
            return;
        }
        request(action, params, callback);
    }

    /**
     * Loads the service page for one request. The callback gets the page's answer, or
     * NET_NOT_WORK with no network, or SERVICE_TIMEOUT when no answer comes in time.
     */
    private void request(String action, JSONObject params, JsCallback callback) {
        mainHandler.post(() -> {
            // Checked when the posted request runs, not when it is made; a request failing here
            // creates no web view, so it never enters pendingRequests.
            if (DeviceUtils.NETWORK_NONE.equals(DeviceUtils.getNetworkType(context))) {
                callback.onResult(BillingResponseCode.NET_NOT_WORK, "Network not available", new JSONObject());
                return;
            }
            SdkWebView webView = new SdkWebView(context);
            // Registering the view lets endConnection end it and marks it as still unanswered.
            pendingRequests.add(webView);
            Runnable timeout = () -> answer(webView, BillingResponseCode.SERVICE_TIMEOUT, "No answer from the service");
            // Pages call the bridge from their own thread: the answer is handed to the main thread.
            webView.setH5ToCallBack((code, message, data) -> mainHandler.post(() -> {
                // Only the first answer for this view passes; e.g. if endConnection answers first,
                // a later page answer finds the view already removed and is dropped.
                if (pendingRequests.remove(webView)) {
                    mainHandler.removeCallbacks(timeout);
                    // A hidden view is never attached, so the destroy that sendResultToH5 posts to it never runs.
                    webView.destroy();
                    callback.onResult(code, message, data);
                }
            }));
            webView.setWebViewLoadListener(new PageLoadListener() {
                @Override
                public void onLoadStarted() {
                }

                @Override
                public void onLoadFinished() {
                    // The page is ready: it starts the request its URL names.
                    webView.evaluateScript("window.startRequest()", value -> Logger.debug(TAG, action + " started: " + value));
                }
            });
            // E.g. action consume with {"purchaseToken":"t1"} loads
            // serviceUrl?action=consume&data=%7B%22purchaseToken%22%3A%22t1%22%7D, since
            // appendQueryParameter percent-encodes the JSON.
            webView.loadUrl(Uri.parse(SdkDebugConfig.serviceUrl).buildUpon()
                    .appendQueryParameter("action", action)
                    .appendQueryParameter("data", params.toString())
                    .build().toString());
            mainHandler.postDelayed(timeout, SERVICE_TIMEOUT_MS);
        });
    }

    /** Ends a request with the client's own answer, through the same path as the page's. */
    private static void answer(SdkWebView webView, int code, String message) {
        JSONObject answer = new JSONObject();
        put(answer, "code", code);
        put(answer, "message", message);
        webView.sendResultToH5(answer.toString());
    }

    private static JsCallback account(AccountCallback callback) {
        return (code, message, data) -> {
            // Anything but OK, a timeout included, reaches onFailure with no detail; on OK the
            // whole data object goes to onSuccess as JSON text.
            if (code == BillingResponseCode.OK) {
                callback.onSuccess(data.toString());
            } else {
                callback.onFailure();
            }
        };
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            // JSONObject.put throws only for a null name or a non-finite number, so rethrowing
            // unchecked spares callers a try block.
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Relays ProxyBillingActivity's hand-over and result to the PurchasesUpdatedListener. */
    private class StorePaymentCallback implements PaymentCallback {
        @Override
        public void onProxyCreated() {
            Logger.log(TAG, "store payment created");
        }

        @Override
        public void onLaunchStart() {
            Logger.log(TAG, "store payment starting");
        }

        @Override
        public void onLaunchSuccess() {
            Logger.log(TAG, "store payment started");
        }

        @Override
        public void onLaunchFailed() {
            Logger.log(TAG, "store payment failed to start");
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Reads the field when the result arrives, so a listener set after launchBillingFlow
            // still gets it; with none set the result is dropped.
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
            }
        }
    }
}
