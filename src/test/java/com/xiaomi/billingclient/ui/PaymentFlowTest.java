package com.xiaomi.billingclient.ui;

import static com.xiaomi.billingclient.manager.ServicePage.bridge;
import static com.xiaomi.billingclient.manager.ServicePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.manager.ServicePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    private static final String PURCHASE = "{\"purchaseToken\":\"tok\"}";
    private final List<String> updates = new ArrayList<>();
    private Activity game;
    private BillingClient client;
    private BillingFlowParams params;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        client = BillingClient.newBuilder(game).setListener((result, purchases) -> {
            updates.add(result.getResponseCode() + ":" + purchases.size());
        }).build();
        params = BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("{\"productId\":\"gems_100\"}")).build();
    }

    private Intent launch() {
        assertEquals(0, client.launchBillingFlow(game, params).getResponseCode());
        return shadowOf(game).getNextStartedActivity();
    }

    private void installStore(String packageName, String paymentAction) throws Exception {
        ComponentName payment = new ComponentName(packageName, "Pay");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(payment);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(payment, new IntentFilter(paymentAction));
    }

    @Test
    public void launchNeedsAConnectionAndTakesTheStoreAppOrElseThePaymentPage() throws Exception {
        client.endConnection();
        assertEquals(-1, client.launchBillingFlow(game, params).getResponseCode());

        ServicePage.connect(client, "com.xiaomi.discover");
        Intent web = launch();
        assertEquals(ClientPaymentWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("payInfo").contains("\"productId\":\"gems_100\""));

        installStore("com.xiaomi.discover", "com.xiaomi.global.payment.PAYMENT_DISCOVER");
        assertEquals(ProxyBillingActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void proxyHandsPayInfoToTheStoreAndRelaysItsResult() throws Exception {
        ServicePage.connect(client, "com.xiaomi.mipicks");
        installStore("com.xiaomi.mipicks", "com.xiaomi.global.payment.PAYMENT");
        String[][] results = {{"payment", PURCHASE}, {"cancel", null}, {"payment", null}, {"other", null}};
        for (String[] result : results) {
            Intent start = launch();
            ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, start).setup().get();
            Intent store = shadowOf(proxy).getNextStartedActivityForResult().intent;
            assertEquals("com.xiaomi.global.payment.PAYMENT", store.getAction());
            assertEquals(start.getStringExtra("payInfo"), store.getStringExtra("payInfo"));
            shadowOf(proxy).receiveResult(store, 200,
                    new Intent().putExtra("backFlag", result[0]).putExtra("purchase", result[1]));
            assertTrue(proxy.isFinishing());
        }
        ActivityController<ProxyBillingActivity> abandoned = Robolectric.buildActivity(ProxyBillingActivity.class, launch()).setup();
        abandoned.destroy();
        assertEquals(List.of("0:1", "1:0", "9:0", "0:0", "9:0"), updates);
    }

    @Test
    public void paymentPageTakesPayInfoReportsItsResultAndWalksBack() {
        ServicePage.connect(client, "com.xiaomi.discover");
        client.setScreenOrientation(BillingClient.OrientationType.LANDSCAPE);
        Intent start = launch();
        ActivityController<ClientPaymentWebActivity> controller = Robolectric.buildActivity(ClientPaymentWebActivity.class, start).setup();
        ClientPaymentWebActivity page = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals(SdkDebugConfig.paymentUrl, shadowOf(webView).getLastLoadedUrl());
        bridge(webView).pageLoadFinish();
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.paymentInfo('\\u007b\\u0022packageName"));

        bridge(webView).openWebView("1", "http://localhost/bind");
        idle();
        Intent extra = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ClientExtraWebActivity.class.getName(), extra.getComponent().getClassName());
        shadowOf(page).receiveResult(extra, 200, new Intent().putExtra("bindInfo", "card"));
        assertEquals("javascript:window.sendBindInfo('card')", shadowOf(webView).getLastLoadedUrl());
        shadowOf(page).receiveResult(extra, 300, new Intent().putExtra("type", "1"));
        assertEquals("javascript:window.backPaymentPage('1')", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(webView).setCanGoBack(false);
        bridge(webView).setCancelable(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(List.of(), updates);

        bridge(webView).payResult("2", "[" + PURCHASE + "]");
        idle();
        assertTrue(page.isFinishing());
        controller.destroy();

        String[] types = {"1", "3", "7"};
        for (String type : types) {
            ClientPaymentWebActivity next = Robolectric.buildActivity(ClientPaymentWebActivity.class, start).setup().get();
            bridge(next.findViewById(R.id.web_view)).payResult(type, null);
            idle();
        }
        ClientPaymentWebActivity cancelled = Robolectric.buildActivity(ClientPaymentWebActivity.class, start).setup().get();
        bridge(cancelled.findViewById(R.id.web_view)).userCancel();
        idle();
        Robolectric.buildActivity(ClientPaymentWebActivity.class, start).setup().destroy();
        assertEquals(List.of("0:1", "9:0", "1:0", "0:0", "1:0", "9:0"), updates);
    }
}
