/*
 * Exposes native functions to scripts in the hosted payment page. These methods are called on the
 * WebView's bridge thread, so the ones that finish activities, load URLs or open float panels and
 * web activities hop to the UI thread through webView.post or mainHandler, while others call
 * managers or activities directly. Page scripts can read device and client data, read and write
 * preferences, record orders, and drive the host activity: close it, finish or cancel a payment,
 * open extra pages and save bind info. The asynchronous account calls answer by loading a
 * javascript: URL that calls a fixed window function with a quoted JSON string carrying a boolean
 * "result".
 */
package com.xiaomi.billingclient.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.xiaomi.billingclient.controller.window.FloatWindowManager;
import com.xiaomi.billingclient.callback.AccountCallback;
import com.xiaomi.billingclient.manager.BillingManager;
import com.xiaomi.billingclient.manager.ClientInfoManager;
import com.xiaomi.billingclient.utils.DeviceUtils;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.utils.PreferenceUtils;
import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.config.SdkDebugConfig;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebBridgeJS {

    private static final String TAG = SdkWebBridgeJS.class.getSimpleName();
    /**
     * postMessage acts only on URLs with one of these two schemes, and only these two hosts, both
     * of which close the page.
     */
    private static final String SCHEME_IAP = "IAP";
    private static final String SCHEME_KACHISHOP = "kachishop";
    private static final String HOST_FINISH_PAGE = "finishPage";
    private static final String HOST_CLOSE_WEB_VIEW = "closeWebView";

    /**
     * The view this bridge is registered on; several methods cast its context to a specific
     * activity class.
     */
    private final WebView webView;
    /**
     * Main-looper handler used to move account callbacks and float-window calls from the bridge
     * thread to the UI thread.
     */
    private final Handler mainHandler;

    public SdkWebBridgeJS(WebView webView) {
        this.webView = webView;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 保存订单信息和packageName
     */
    private void recordUnknownOrder(Context context, String orderID) {
        // Orders are kept as one JSON array string under "unknown_orders", each entry holding the
        // order id, the package name and the creation time in milliseconds.
        String unknownRefundOrders = PreferenceUtils.getString(context, "unknown_orders");
        // 检查重复
        boolean hasContains = unknownRefundOrders.contains(orderID);
        if (hasContains) {
            Logger.debug(TAG, "has contains");
            return;
        }
        // 记录信息：订单号，下单时间，pkg
        JSONObject orderInfo = new JSONObject();
        try {
            orderInfo.put("orderTime", new Date().getTime());
            orderInfo.put("orderId", orderID);
            orderInfo.put("pkg", ClientInfoManager.getInstance().getPackageName());
            // An empty stored value starts a new array: "" becomes "[]", and after the put it is
            // saved as [{"orderTime":...,"orderId":...,"pkg":...}].
            JSONArray array = new JSONArray(TextUtils.isEmpty(unknownRefundOrders) ? "[]" : unknownRefundOrders);
            array.put(orderInfo);
            // If any JSON step throws, nothing is written and the stored list stays as it was.
            PreferenceUtils.putString(context, "unknown_orders", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeWebView() {
        Logger.debug(TAG, "closeWebView");
        // Finishing an activity must happen on the UI thread, hence the post.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The context must be an Activity, otherwise the cast throws inside the posted
                // runnable.
                Activity activity = (Activity) webView.getContext();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    //关闭整个h5页面
                    activity.setResult(300, new Intent().putExtra("type", "2"));
                    activity.finish();
                }
            }
        });
    }

    @JavascriptInterface
    public String deviceInfo() {
        Logger.debug(TAG, "deviceInfo");
        // Returns the JSON as text. If a put throws, the fields added before it are still
        // returned.
        JSONObject deviceInfoJS = new JSONObject();
        try {
            deviceInfoJS.put("model", DeviceUtils.getModel());
            deviceInfoJS.put("device_name", Build.DEVICE);
            deviceInfoJS.put("device", DeviceUtils.getDeviceId(webView.getContext()));
            deviceInfoJS.put("netType", DeviceUtils.getNetworkType(webView.getContext()));
            deviceInfoJS.put("language", DeviceUtils.getLanguage());
            deviceInfoJS.put("region", DeviceUtils.getRegion());
            deviceInfoJS.put("packageName", ClientInfoManager.getInstance().getPackageName());
            deviceInfoJS.put("pluginVersionCode", BillingManager.getInstance().getPluginVersionCode());
            // The SDK version values are literals here, not read from build configuration.
            deviceInfoJS.put("sdkVersionCode", 109);
            deviceInfoJS.put("sdkVersionName", "1.0.9");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfoJS.toString();
    }

    @JavascriptInterface
    public void doPayment(String orderID) {
        Logger.debug(TAG, "doPayment");
        // Only records the order id locally; no payment is started by this call.
        recordUnknownOrder(webView.getContext(), orderID);
    }

    @JavascriptInterface
    public boolean getFloatBallStatus() {
        Logger.debug(TAG, "getFloatBallStatus()");
        // Returns false when the flag was never stored.
        return PreferenceUtils.getBoolean(webView.getContext(), "float_ball_status", false);
    }

    @JavascriptInterface
    public String getJsInfo() {
        Logger.debug(TAG, "getJsInfo");
        return ClientInfoManager.getInstance().getJsInfo();
    }

    /**
     * 提供js读取SP的能力
     */
    @JavascriptInterface
    public String getJsSpInfo(String key) {
        Logger.debug(TAG, "getJsSpInfo.key = " + key);
        if (webView == null) {
            return "";
        }
        // The key comes directly from the page script and is read from the same preferences that
        // setJsSpInfo writes.
        return PreferenceUtils.getString(webView.getContext(), key);
    }

    @JavascriptInterface
    public String getSourceType() {
        Logger.debug(TAG, "getSourceType");
        // Always reports the constant source type "1".
        return "1";
    }

    @JavascriptInterface
    public void getUserInfo() {
        Logger.debug(TAG, "getUserInfo()");
        // The callback can arrive on any thread, and loadUrl must run on the UI thread, so both
        // branches post. On success the account JSON gains "result": true, for example {"id":"a"}
        // becomes {"id":"a","result":true}. On failure only {"result":false} is sent.
        BillingManager.getInstance().getUserInfo(new AccountCallback() {
            @Override
            public void onSuccess(String json) {
                mainHandler.post(() -> {
                    try {
                        JSONObject o = new JSONObject(json);
                        o.put("result", true);
                        // JSONObject.quote turns the JSON text into a JavaScript string literal,
                        // so window.userInfoCallback receives a string to parse, not an object. If
                        // the account JSON does not parse, the page gets no call.
                        webView.loadUrl("javascript:window.userInfoCallback(" + JSONObject.quote(o.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onFailure() {
                mainHandler.post(() -> {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("result", false);
                        webView.loadUrl("javascript:window.userInfoCallback(" + JSONObject.quote(o.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        Logger.debug(TAG, "goBack");
        // Does nothing when there is no history to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        Logger.debug(TAG, "isDarkMode()");
        return DeviceUtils.isDarkMode(webView.getContext());
    }

    @JavascriptInterface
    public boolean isScreenHorizontal() {
        Logger.debug(TAG, "isScreenHorizontal()");
        return DeviceUtils.isScreenHorizontal(webView.getContext());
    }

    @JavascriptInterface
    public void login() {
        Logger.debug(TAG, "login()");
        // Same reply pattern as getUserInfo, but answers through window.loginResult.
        BillingManager.getInstance().login(new AccountCallback() {
            @Override
            public void onSuccess(String json) {
                mainHandler.post(() -> {
                    try {
                        JSONObject o = new JSONObject(json);
                        o.put("result", true);
                        webView.loadUrl("javascript:window.loginResult(" + JSONObject.quote(o.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onFailure() {
                mainHandler.post(() -> {
                    JSONObject j = new JSONObject();
                    try {
                        j.put("result", false);
                        webView.loadUrl("javascript:window.loginResult(" + JSONObject.quote(j.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void openFloatPanel(String jsonData) {
        Logger.debug(TAG, "openFloatPanel");
        // The float panel is opened on the UI thread. openOrderList and openPayMethod below call
        // the manager directly on the bridge thread.
        mainHandler.post(() -> FloatWindowManager.getInstance().openFloatPanel(jsonData));
    }

    @JavascriptInterface
    public void openOrderList(String jsonData) {
        Logger.debug(TAG, "openOrderList()");
        FloatWindowManager.getInstance().openOrderList(jsonData);
    }

    @JavascriptInterface
    public void openPayMethod(String jsonData) {
        Logger.debug(TAG, "openPayMethod()");
        FloatWindowManager.getInstance().openPayMethod(jsonData);
    }

    @JavascriptInterface
    public void openWebActivity(String jsonData) {
        Logger.debug(TAG, "openWebActivity");
        mainHandler.post(() -> FloatWindowManager.getInstance().openWebActivity(jsonData));
    }

    @JavascriptInterface
    public void openWebView(String json, String title) {
        Logger.debug(TAG, "openWebView");
        // Usable only from pages hosted in ClientPaymentWebActivity; any other context makes the
        // cast throw. Finishing or destroyed activities are skipped.
        ClientPaymentWebActivity paymentActivity = (ClientPaymentWebActivity) webView.getContext();
        if (paymentActivity != null && !paymentActivity.isFinishing() && !paymentActivity.isDestroyed()) {
            paymentActivity.openExtraWebPage(json, title);
        }
    }

    /**
     * The cast requires the bridge to be registered on a BaseWebView, as initSettings does.
     */
    @JavascriptInterface
    public void pageLoadFinish() {
        Logger.debug(TAG, "pageLoadFinish");
        ((BaseWebView) webView).notifyLoadFinished();
    }

    @JavascriptInterface
    public void payResult(String errCode, String orderId) {
        Logger.debug(TAG, "payResult");
        ClientPaymentWebActivity paymentActivity = (ClientPaymentWebActivity) webView.getContext();
        if (paymentActivity != null && !paymentActivity.isFinishing() && !paymentActivity.isDestroyed()) {
            paymentActivity.finishPayment(errCode, orderId);
        }
    }

    @JavascriptInterface
    public void postMessage(String url) {
        Logger.info(TAG, "postMessage = " + url);
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!(SCHEME_IAP.equals(scheme) || SCHEME_KACHISHOP.equals(scheme))) {
                return;
            }
            if (HOST_FINISH_PAGE.equals(host) || HOST_CLOSE_WEB_VIEW.equals(host)) {
                this.closeWebView();
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void saveBindInfo(String json) {
        Logger.debug(TAG, "saveBindInfo");
        // Usable only from ClientExtraWebActivity, which finishes with the given bind info.
        ClientExtraWebActivity extraActivity = (ClientExtraWebActivity) webView.getContext();
        if (extraActivity != null && !extraActivity.isFinishing() && !extraActivity.isDestroyed()) {
            extraActivity.finishWithBindInfo(json);
        }
    }

    @JavascriptInterface
    public void setCancelable(boolean cancelable) {
        Logger.debug(TAG, "setCancelable");
        ClientPaymentWebActivity paymentActivity = (ClientPaymentWebActivity) webView.getContext();
        if (paymentActivity != null && !paymentActivity.isFinishing() && !paymentActivity.isDestroyed()) {
            paymentActivity.setCancelable(cancelable);
        }
    }

    @JavascriptInterface
    public void setJsInfo(String jsonData) {
        Logger.debug(TAG, "setJsInfo");
        // Stored in ClientInfoManager and handed back unchanged by getJsInfo.
        ClientInfoManager.getInstance().setJsInfo(jsonData);
    }

    @JavascriptInterface
    public void setJsSpInfo(String key, String value) {
        Logger.debug(TAG, "setJsSpInfo.key = " + key);
        if (webView == null) {
            return;
        }
        // Written under the page-supplied key, where getJsSpInfo can read it back.
        PreferenceUtils.putString(webView.getContext(), key, value);
    }

    @JavascriptInterface
    public void userCancel() {
        Logger.debug(TAG, "userCancel");
        ClientPaymentWebActivity paymentActivity = (ClientPaymentWebActivity) webView.getContext();
        if (paymentActivity != null && !paymentActivity.isFinishing() && !paymentActivity.isDestroyed()) {
            paymentActivity.handleUserCancel();
        }
    }

    @JavascriptInterface
    public void valueCallBack(String json) {
        // The payload is logged only when the debug flag is on. Forwarding to sendResultToH5 also
        // destroys the view afterwards.
        Logger.debug(TAG, "valueCallBack" + (SdkDebugConfig.debug ? "\tjson = " + json : ""));
        ((BaseWebView) webView).sendResultToH5(json);
    }

}
