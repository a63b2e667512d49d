/*
 * Shows a secondary web page in the SDK web view, opened from the payment page with a "url" and a
 * "type" extra. The back key first walks the web history, then joins the header back button in
 * goBack. goBack asks for confirmation in a dialog when payType is the UNKNOWN or CANCELED status
 * code, and otherwise finishes. Results go back to the opener as code 200 with "bindInfo" from
 * finishWithBindInfo, or as code 300 with the type when the user leaves an UNKNOWN page.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.dialog.CustomDialog;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.web.SdkWebView;

public class ClientExtraWebActivity extends Activity {
    private final String logTag = "ClientExtraWebActivity";
    private SdkWebView webView;
    private View headView;
    private ImageView backButton;
    /**
     * Read from the "type" extra in initWebView and compared with the PaymentStatus codes by
     * goBack and the exit dialog.
     */
    private String payType;
    private LinearLayout viewLayout;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Orientation comes from the shared debug config and is applied once the window exists.
        setRequestedOrientation(SdkDebugConfig.screenOrientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "onCreate");
        Logger.prepareActivity(this);
        Logger.prepareWebActivity(this);
        setContentView(R.layout.iap_activity_webview);

        viewLayout = findViewById(R.id.iap_view_layout);
        headView = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);
        webView = findViewById(R.id.web_view);
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here without calling super, so the default finish does not run; web
        // history is used up first, and only then does the exit logic run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                goBack();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initWebView() {
        viewLayout.setBackgroundColor(getResources().getColor(R.color.color_bg));
        // The header and its back button are made visible and routed to the same goBack logic as
        // the hardware back key.
        headView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        payType = intent.getStringExtra("type");
        // An empty or missing url ends the activity, since there is nothing to show.
        if (TextUtils.isEmpty(url)) {
            finish();
        }
        webView.loadUrl(url);
    }

    private void showExitDialog() {
        final CustomDialog dialog =
                createDialog(getResources().getString(R.string.iap_retain_message),
                        getResources().getString(R.string.iap_pay_cancel),
                        getResources().getString(R.string.iap_pay_continue),
                        (clickedDialog, which) -> {
                            // Only UNKNOWN sets result 300 with the type; a CANCELED page finishes
                            // without a result, and the opener acts only on codes 200 and 300.
                            if (TextUtils.equals(payType, ClientPaymentWebActivity.PaymentStatus.UNKNOWN)) {
                                setResult(300, new Intent().putExtra("type", payType));
                            }
                            finish();
                        },
                        (clickedDialog, which) -> {
                        });
        dialog.show();
    }

    public CustomDialog createDialog(String message, String negativeButton,
                                     String positiveButton, DialogInterface.OnClickListener negativeListener,
                                     DialogInterface.OnClickListener positiveListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        // With cancelable off, touching outside or pressing back cannot skip the choice, so the
        // user must pick either cancel or continue.
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton( negativeButton, negativeListener)
                .setPositiveButton(positiveButton, positiveListener);
        return builder.create();
    }

    public void goBack() {
        Logger.log(logTag, "goBack");
        if (TextUtils.equals(payType, ClientPaymentWebActivity.PaymentStatus.UNKNOWN)
                || TextUtils.equals(payType, ClientPaymentWebActivity.PaymentStatus.CANCELED)) {
            showExitDialog();
        } else {
            finish();
        }
    }

    /**
     * Code 200 makes ClientPaymentWebActivity pass a non-empty bindInfo to the page's
     * window.sendBindInfo.
     */
    public void finishWithBindInfo(String bindInfo) {
        Intent intent = new Intent();
        intent.putExtra("bindInfo", bindInfo);
        setResult(200, intent);
        finish();
    }
}
