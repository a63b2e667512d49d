/*
 * Tests BillingClient's connection, queries, consume and acknowledge, its error codes, and
 * JsBridgeDispatcher.parsePurchases. ServicePage stands in for the service page: each client call
 * leaves a pending SdkWebView whose URL names its action, and answer() feeds that page's JSON
 * reply to its bridge. Callbacks add response codes and values to events, so one list assertion
 * checks both the results and the order in which the callbacks ran.
 */
package com.xiaomi.billingclient.manager;

import static com.xiaomi.billingclient.manager.ServicePage.action;
import static com.xiaomi.billingclient.manager.ServicePage.answer;
import static com.xiaomi.billingclient.manager.ServicePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    private final List<Object> events = new ArrayList<>();
    private BillingClient client;

    @Before
    public void setUp() {
        // The purchases listener does nothing here; ending the connection at once makes every test
        // start disconnected.
        client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.endConnection();
    }

    /**
     * Records the setup response code, or "disconnected", in the shared events list.
     */
    private final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            events.add(billingResult.getResponseCode());
        }

        @Override
        public void onBillingServiceDisconnected() {
            events.add("disconnected");
        }
    };

    @Test
    public void connectsThroughTheServicePageAndEnds() {
        // Starting only sends the "connect" request; the client is not ready until the page
        // answers.
        client.startConnection(stateListener);
        assertEquals("connect", action());
        assertFalse(client.isReady());
        // A code 0 answer makes the client ready and stores data.bindType in the ClientInfoManager
        // singleton.
        answer("{\"code\":0,\"message\":\"ok\",\"data\":{\"bindType\":\"com.xiaomi.mipicks\"}}");
        assertTrue(client.isReady());
        assertEquals("com.xiaomi.mipicks", ClientInfoManager.getInstance().getBindType());

        // Ending the connection reports onBillingServiceDisconnected, which gives events [0,
        // "disconnected"].
        client.endConnection();
        assertFalse(client.isReady());
        assertEquals(List.of(0, "disconnected"), events);
    }

    @Test
    public void queriesConsumesAndAcknowledgesThroughTheServicePage() {
        // Connects with an empty bindType; the listener of ServicePage.connect records nothing.
        ServicePage.connect(client, "");
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of("gems_100"))
                .setType(BillingClient.SkuType.INAPP).build(), (result, list) -> {
            events.add(result.getResponseCode());
            for (SkuDetails details : list) {
                events.add(details.getSku());
            }
        });
        assertEquals("querySkuDetails", action());
        // Each entry of data.skuDetails becomes a SkuDetails, and the callback gets the answer's
        // code.
        answer("{\"code\":0,\"data\":{\"skuDetails\":[{\"productId\":\"gems_100\",\"price\":\"$0.99\"}]}}");

        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            events.add(result.getResponseCode());
            for (Purchase purchase : purchases) {
                events.add(purchase.getPurchaseToken());
            }
        });
        assertEquals("queryPurchases", action());
        answer("{\"code\":0,\"data\":{\"purchases\":[{\"purchaseToken\":\"t1\"},{\"purchaseToken\":\"t2\"}]}}");

        client.consumeAsync("t1", (result, token) -> events.add(token + ":" + result.getResponseCode()));
        assertEquals("consume", action());
        answer("{\"code\":0}");
        client.acknowledgePurchase("t2", result -> events.add("ack:" + result.getResponseCode()));
        assertEquals("acknowledge", action());
        // A non-zero code passes straight to the callback: code 8 gives "ack:8".
        answer("{\"code\":8,\"message\":\"not owned\"}");

        // Each callback ran inside its own answer, before the next request was made, so the values
        // come in call order.
        assertEquals(List.of(0, "gems_100", 0, "t1", "t2", "t1:0", "ack:8"), events);
    }

    @Test
    public void callsAnswerDisconnectedBeforeConnectionTimeoutWithoutAnswerAndNoNetwork() {
        // Without a connection the call answers −1 without sending any request.
        client.consumeAsync("t1", (result, token) -> events.add(result.getResponseCode()));
        idle();

        ServicePage.connect(client, "");
        client.consumeAsync("t1", (result, token) -> events.add(result.getResponseCode()));
        // Per the test's name, a body that isn't JSON doesn't settle the call: −3 comes once the
        // main looper has run SERVICE_TIMEOUT_MS further.
        answer("this is no answer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BillingManager.SERVICE_TIMEOUT_MS));

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the call fails with −4, even while connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.consumeAsync("t1", (result, token) -> events.add(result.getResponseCode()));
        idle();

        assertEquals(List.of(-1, -3, -4), events);
    }

    @Test
    public void parsePurchasesTakesAnObjectOrAnArrayAndSkipsWhatIsNotPurchaseJson() {
        List<Purchase> purchases = new ArrayList<>();
        JsBridgeDispatcher.parsePurchases(purchases, "{\"purchaseToken\":\"a\"}");
        JsBridgeDispatcher.parsePurchases(purchases, "[{\"purchaseToken\":\"b\"},{\"purchaseToken\":\"c\"}]");
        JsBridgeDispatcher.parsePurchases(purchases, "order-17");
        JsBridgeDispatcher.parsePurchases(purchases, "[{\"purchaseToken\":\"d\"}, 5]");
        JsBridgeDispatcher.parsePurchases(purchases, null);
        List<String> tokens = new ArrayList<>();
        purchases.forEach(p -> tokens.add(p.getPurchaseToken()));
        assertEquals(List.of("a", "b", "c", "d"), tokens);
    }
}
