package com.xiaomi.billingclient.manager;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.web.SdkWebBridgeJS;
import com.xiaomi.billingclient.web.SdkWebView;

import java.util.List;

/** Plays the payment service's page, which does not run under Robolectric, through its bridge. */
public class ServicePage {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SdkWebBridgeJS bridge(WebView webView) {
        return (SdkWebBridgeJS) shadowOf(webView).getJavascriptInterface("IapJsKit");
    }

    /** The action named in the URL of the newest request waiting for an answer. */
    public static String action() {
        return request("action");
    }

    /** A parameter of the newest request waiting for an answer. */
    public static String request(String parameter) {
        idle();
        return Uri.parse(shadowOf(newest()).getLastLoadedUrl()).getQueryParameter(parameter);
    }

    /** Answers the newest request as the page would. */
    public static void answer(String json) {
        idle();
        bridge(newest()).valueCallBack(json);
        idle();
    }

    /** A connection whose page answers OK, bound to the store app given. */
    public static void connect(BillingClient client, String bindType) {
        client.endConnection();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        answer("{\"code\":0,\"data\":{\"bindType\":\"" + bindType + "\"}}");
    }

    private static SdkWebView newest() {
        List<SdkWebView> pending = BillingManager.getInstance().pendingRequests;
        return pending.get(pending.size() - 1);
    }
}
