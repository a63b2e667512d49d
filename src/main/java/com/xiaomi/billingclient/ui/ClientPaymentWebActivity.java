/*
 * Hosts the payment web page and turns its outcome into a BillingResult for a static
 * PurchasesUpdatedListener. onCreate loads the configured payment URL, and when a "payInfo" extra
 * is present, each finished load passes it to window.paymentInfo. The public methods
 * openExtraWebPage and finishPayment post their work to the web view, so it runs on the main
 * thread whatever thread calls them. finishPayment reports, sets normalExit and finishes, and
 * onDestroy reports PAYMENT_UNKNOWN for any exit that skipped it. Results from the extra page,
 * launched with request code 100, are relayed to page functions after escaping by
 * toJsStringContent.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.listener.PageLoadListener;
import com.xiaomi.billingclient.manager.JsBridgeDispatcher;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.web.SdkWebView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ClientPaymentWebActivity extends Activity {
    private final String logTag = "ClientPaymentWebActivity";
    private static final int REQUEST_EXTRA_WEB = 100;
    /**
     * Static, so it is shared by all instances and set through setPurchaseListener; when null,
     * finishPayment and onDestroy report nothing.
     */
    private static PurchasesUpdatedListener purchaseListener;
    /**
     * Set only by finishPayment just before finish, so onDestroy can tell a reported exit from any
     * other one.
     */
    private boolean normalExit;
    private SdkWebView webView;
    /**
     * When false, handleUserCancel does nothing, so back at the root of the web history leaves the
     * page open.
     */
    private boolean cancelable = true;

    public static PurchasesUpdatedListener getPurchaseListener() {
        return purchaseListener;
    }

    public static void setPurchaseListener(
            PurchasesUpdatedListener purchaseListener) {
        ClientPaymentWebActivity.purchaseListener = purchaseListener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRequestedOrientation(SdkDebugConfig.screenOrientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "onCreate");
        Logger.prepareActivity(this);
        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);
        loadPaymentPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                handleUserCancel();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The listener is attached before loadUrl, so the first finished load already sees it; a
     * missing or empty payInfo adds no listener.
     */
    private void loadPaymentPage() {
        final String payInfo = getIntent().getStringExtra("payInfo");
        if (!TextUtils.isEmpty(payInfo)) {
            // hand the pay info to the page once it has loaded
            webView.setWebViewLoadListener(new PageLoadListener() {
                @Override
                public void onLoadStarted() {

                }

                @Override
                public void onLoadFinished() {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The value sits inside single quotes in a javascript: URL, which is
                            // why it is escaped first.
                            webView.loadUrl("javascript:window.paymentInfo('" + toJsStringContent(payInfo) + "')");
                        }
                    });
                }
            });
        }

        webView.loadUrl(SdkDebugConfig.paymentUrl);
    }

    private static String toJsStringContent(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void openExtraWebPage(final String type, final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ClientPaymentWebActivity.this, ClientExtraWebActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("url", url);
                // Its result comes back to onActivityResult under REQUEST_EXTRA_WEB.
                startActivityForResult(intent, REQUEST_EXTRA_WEB);
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void finishPayment(final String type, final String purchaseData) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Purchase> purchaseList = new ArrayList<>();

                BillingResult.Builder builder = BillingResult.newBuilder();

                // Status codes are the PaymentStatus strings: "2" parses the purchases into the
                // list, while "1" and "3" report an empty list.
                if (TextUtils.equals(type, PaymentStatus.UNKNOWN)) {
                    builder.setDebugMessage("Payment result unknown,please query later");
                    builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                } else if (TextUtils.equals(type, PaymentStatus.SUCCESS)) {
                    builder.setDebugMessage("Payment success");
                    builder.setResponseCode(BillingResponseCode.OK);
                    JsBridgeDispatcher.parsePurchases(purchaseList, purchaseData);
                } else if (TextUtils.equals(type, PaymentStatus.CANCELED)) {
                    builder.setDebugMessage("User pressed back or canceled a dialog");
                    builder.setResponseCode(BillingResponseCode.USER_CANCELED);
                }

                if (purchaseListener != null) {
                    purchaseListener.onPurchasesUpdated(builder.build(), purchaseList);
                }

                // Pauses the main thread for 100 ms after the listener returns and before the
                // activity closes.
                SystemClock.sleep(100);

                // Set before finish so that onDestroy does not send a second PAYMENT_UNKNOWN
                // result.
                normalExit = true;
                finish();
            }
        });
    }

    public void handleUserCancel() {
        Logger.log(logTag, "userCancel-cancelable = " + cancelable);
        if (cancelable) {
            // Goes through the same posted path as a page-driven cancel, so the listener gets
            // USER_CANCELED with an empty list.
            finishPayment(PaymentStatus.CANCELED, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXTRA_WEB) {
            // Code 200 comes from ClientExtraWebActivity.finishWithBindInfo; an empty bindInfo is
            // dropped.
            if (resultCode == 200) {
                String bindInfo = data.getStringExtra("bindInfo");
                if (!TextUtils.isEmpty(bindInfo)) {
                    webView.loadUrl("javascript:window.sendBindInfo('" + toJsStringContent(bindInfo) + "')");
                }
            } else if (resultCode == 300) {
                String type = data.getStringExtra("type");
                Logger.log(logTag, "type == " + type);
                webView.loadUrl("javascript:window.backPaymentPage('" + toJsStringContent(type) + "')");
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.log(logTag, "onDestroy.h5.mNormalExit == " + normalExit);
        // Covers exits that never went through finishPayment, such as the system destroying the
        // activity; the listener is told the outcome is unknown.
        if (!normalExit && purchaseListener != null) {
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setDebugMessage("Payment unknown");
            builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
            purchaseListener.onPurchasesUpdated(builder.build(), Collections.emptyList());
        }
        super.onDestroy();
    }

    /**
     * String codes that the page side sends as the type and that ClientExtraWebActivity compares
     * against; SOURCE retention means the annotation is not kept after compiling.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentStatus {
        String UNKNOWN = "1";
        String SUCCESS = "2";
        String CANCELED = "3";
    }
}
