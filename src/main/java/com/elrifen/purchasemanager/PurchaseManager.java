/*
 * Wraps a Google Play BillingClient to report which one-time in-app products the user owns, and
 * acknowledges owned purchases whose products all lie in a caller-supplied set. The constructor
 * builds the client and starts connecting. A query made while the client is not ready is queued
 * and run once setup finishes. Every answer reaches the callback on the activity's UI thread.
 */
package com.elrifen.purchasemanager;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchaseManager {

    public interface QueryPurchasesCallback {
        void onQueryComplete(Set<String> purchasedProducts, int responseCode);
    }

    private static final String TAG = "BillingPurchasesManager";
    /**
     * Response code handed to callbacks when a queued query still finds the client not ready after
     * a setup attempt has finished.
     */
    private static final int SERVICE_DISCONNECTED = -1;

    private final Activity activity;
    private BillingClient billingClient;

    // Guarded by this. Connection attempts are serialised so that concurrent
    // queries never start more than one startConnection() at a time.
    private final List<Runnable> pendingQueries = new ArrayList<>();
    /**
     * True from the start of startConnection until setup finishes or the service disconnects;
     * while it is true, connect() returns without starting another attempt.
     */
    private boolean connecting;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
        initBillingClient();
    }

    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {
                    // Purchases are picked up by querying; updates are ignored.
                })
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        connect();
    }

    private void connect() {
        synchronized (this) {
            if (connecting) {
                return;
            }
            connecting = true;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Billing setup finished: " + billingResult.getResponseCode());
                // Queued runnables check isReady themselves, so the response code here only
                // decides whether a failure is logged after they run.
                flushPendingQueries(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
                // Queued queries are not answered here; they stay queued until a later setup
                // finishes, and clearing the flag lets the next not-ready query start that
                // connection.
                synchronized (PurchaseManager.this) {
                    connecting = false;
                }
            }
        });
    }

    private void flushPendingQueries(int responseCode) {
        List<Runnable> toRun;
        synchronized (this) {
            connecting = false;
            // The queue is copied and cleared under the lock, then run outside it, so a runnable
            // that queues a new query cannot change the list being iterated.
            toRun = new ArrayList<>(pendingQueries);
            pendingQueries.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
        // By this point each queued runnable has already replied, with SERVICE_DISCONNECTED when
        // the client was not ready.
        if (responseCode != BillingClient.BillingResponseCode.OK && !toRun.isEmpty()) {
            Log.e(TAG, "Billing setup failed with " + responseCode
                    + ", queued queries were answered with an error");
        }
    }

    public void queryPreviousPurchases(QueryPurchasesCallback callback) {
        queryPreviousPurchases(callback, null);
    }

    /**
     * A null or empty id list means nothing is acknowledged, though owned products are still
     * reported. Example with {a, b}: a purchase of {a} is acknowledged, but a purchase of {a, c}
     * is not.
     */
    public void queryPreviousPurchases(QueryPurchasesCallback callback, String[] expectedProductIds) {
        Set<String> expectedProducts = expectedProductIds == null
                ? Collections.emptySet()
                : new HashSet<>(Arrays.asList(expectedProductIds));

        synchronized (this) {
            // Checking readiness and queuing happen under the same lock that flushPendingQueries
            // drains with, so each queued query is either picked up by a drain or followed by a
            // connect() that can start a new attempt.
            if (!billingClient.isReady()) {
                pendingQueries.add(() -> {
                    if (billingClient.isReady()) {
                        runQuery(callback, expectedProducts);
                    } else {
                        Log.e(TAG, "Billing client not ready");
                        reply(callback, new HashSet<>(), SERVICE_DISCONNECTED);
                    }
                });
                connect();
                return;
            }
        }
        runQuery(callback, expectedProducts);
    }

    private void runQuery(QueryPurchasesCallback callback, Set<String> expectedProducts) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // On a non-OK response the callback still gets an empty set along with that code.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            Set<String> purchasedProducts = new HashSet<>();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    // Pending and other non-PURCHASED states are neither reported nor
                    // acknowledged.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // Every product of an owned purchase is reported, whether or not it was
                    // expected.
                    purchasedProducts.addAll(purchase.getProducts());
                    // Only purchases made up entirely of expected products are
                    // acknowledged; all others are left unacknowledged.
                    if (!purchase.isAcknowledged()
                            && !expectedProducts.isEmpty()
                            && expectedProducts.containsAll(purchase.getProducts())) {
                        // The reply below does not wait for this acknowledgement; its result is
                        // only logged.
                        acknowledge(purchase);
                    }
                }
            }
            reply(callback, purchasedProducts, billingResult.getResponseCode());
        });
    }

    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgeParams,
                result -> Log.d(TAG, "Acknowledge " + purchase.getProducts()
                        + ": " + result.getResponseCode()));
    }

    private void reply(QueryPurchasesCallback callback, Set<String> purchasedProducts, int responseCode) {
        activity.runOnUiThread(() -> callback.onQueryComplete(purchasedProducts, responseCode));
    }
}
