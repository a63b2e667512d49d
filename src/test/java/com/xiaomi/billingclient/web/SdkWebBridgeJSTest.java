/*
 * Tests SdkWebBridgeJS on an SdkWebView that is the content of a resumed activity. The bridge
 * answers the page from the device and from stored values, keeps an order list, steps back, closes
 * the page for certain postMessage URLs, and relays login and user info through the service. Load
 * errors are checked on a BaseWebView through its WebViewClient. ServicePage supplies the bridge
 * and plays the service's answers.
 */
package com.xiaomi.billingclient.web;

import static com.xiaomi.billingclient.manager.ServicePage.action;
import static com.xiaomi.billingclient.manager.ServicePage.answer;
import static com.xiaomi.billingclient.manager.ServicePage.bridge;
import static com.xiaomi.billingclient.manager.ServicePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.listener.PageLoadListener;
import com.xiaomi.billingclient.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class SdkWebBridgeJSTest {
    private Activity activity;
    private SdkWebView webView;
    private SdkWebBridgeJS bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A BillingClient is built for the activity before the web view is made; the client itself
        // is not kept.
        BillingClient.newBuilder(activity).build();
        webView = new SdkWebView(activity);
        activity.setContentView(webView);
        bridge = bridge(webView);
    }

    @Test
    public void answersThePageFromTheDeviceAndWhatItStored() throws Exception {
        JSONObject info = new JSONObject(bridge.deviceInfo());
        // packageName is the test application's package, and sdkVersionCode must equal 109.
        assertEquals("com.cydanix.wow", info.getString("packageName"));
        assertEquals(109, info.getInt("sdkVersionCode"));
        assertEquals("1", bridge.getSourceType());
        assertFalse(bridge.isDarkMode());
        assertFalse(bridge.isScreenHorizontal());

        bridge.setJsInfo("{\"step\":2}");
        assertEquals("{\"step\":2}", bridge.getJsInfo());
        bridge.setJsSpInfo("coupon", "c-1");
        assertEquals("c-1", bridge.getJsSpInfo("coupon"));
        // A key that was never set gives "" rather than null.
        assertEquals("", bridge.getJsSpInfo("missing"));

        // A repeated order id is stored once: three calls leave two entries in the
        // "unknown_orders" JSON array, in first-call order, so order-2 sits at index 1.
        bridge.doPayment("order-1");
        bridge.doPayment("order-1");
        bridge.doPayment("order-2");
        JSONArray orders = new JSONArray(PreferenceUtils.getString(activity, "unknown_orders"));
        assertEquals(2, orders.length());
        assertEquals("order-2", orders.getJSONObject(1).getString("orderId"));

        // goBack does nothing while the view can't go back, so only the second call counts, giving
        // 1.
        bridge.goBack();
        shadowOf(webView).setCanGoBack(true);
        bridge.goBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void onlyAFailedPageNotAFailedImageReportsALoadError() {
        // A bare BaseWebView with a listener that only counts load errors.
        BaseWebView page = new BaseWebView(activity);
        int[] loadErrors = new int[1];
        page.setWebViewLoadListener(new PageLoadListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished() {
            }

            @Override
            public void onLoadError() {
                loadErrors[0]++;
            }
        });
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host not found";
            }
        };
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The same host-lookup error counts only for the main-frame request; the image's failure
        // leaves the count at 0.
        client.onReceivedError(page, request("http://localhost/logo.png", false), error);
        client.onReceivedError(page, request("http://localhost/", true), error);
        assertEquals(1, loadErrors[0]);
    }

    /**
     * A dynamic proxy in which getUrl returns the parsed URL and every other method returns
     * mainFrame, so it fits getUrl and boolean getters such as isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void postMessageClosesThePageOnlyForItsSchemesAndHosts() {
        // None of these closes the page: a different scheme with that host, a different host with
        // another scheme, or text that isn't a URL.
        bridge.postMessage("https://finishPage");
        bridge.postMessage("IAP://elsewhere");
        bridge.postMessage("not a url");
        idle();
        assertFalse(activity.isFinishing());

        // Only the kachishop scheme with host closeWebView finishes the activity, with result 300
        // and type "2".
        bridge.postMessage("kachishop://closeWebView");
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(300, shadowOf(activity).getResultCode());
        assertEquals("2", shadowOf(activity).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void loginAndUserInfoAnswerThePageThroughTheService() {
        // The login request names the "login" action. A code 0 answer calls window.loginResult
        // with the data plus "result":true, passed as an escaped JSON string.
        bridge.login();
        assertEquals("login", action());
        answer("{\"code\":0,\"data\":{\"userId\":\"u1\"}}");
        idle();
        assertEquals("javascript:window.loginResult(\"{\\\"userId\\\":\\\"u1\\\",\\\"result\\\":true}\")",
                shadowOf(webView).getLastLoadedUrl());

        bridge.getUserInfo();
        assertEquals("getUserInfo", action());
        // A non-zero code gives userInfoCallback only {"result":false}, with no data.
        answer("{\"code\":6}");
        idle();
        assertEquals("javascript:window.userInfoCallback(\"{\\\"result\\\":false}\")", shadowOf(webView).getLastLoadedUrl());
    }
}
