/*
 * Full-screen activity that shows one web page, taken from the "extra_url" intent extra, in an
 * SdkWebView. Its header stays visible, and the header's back button finishes the activity. The
 * hardware back key walks back through page history before closing. onDestroy tells
 * FloatWindowManager the web activity is no longer open.
 */
package com.xiaomi.billingclient.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.controller.window.FloatWindowManager;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.web.SdkWebView;

public class WebActivity extends Activity {
    private SdkWebView webView;
    private ImageView backButton;
    private View headView;

    private void loadUrlFromIntent() {
        String urlString = this.getIntent().getStringExtra("extra_url");
        // A missing or empty extra leaves the web view without a page, but the activity still
        // opens.
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        webView.loadUrl(urlString);
    }

    private void setupBackButton() {
        headView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both Logger calls run on this activity before setContentView.
        Logger.initWindow(this);
        Logger.applyScreenSettings(this);
        setContentView(R.layout.iap_activity_webview);
        // Views can only be found after setContentView has installed the layout.
        webView = findViewById(R.id.web_view);
        headView = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);

        setupBackButton();
        loadUrlFromIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including one caused by a configuration change, and resets the
        // open flag each time.
        FloatWindowManager.getInstance().setWebActivityOpen(false);
    }

    /**
     * 监听手机返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            // Returns false even though back was handled, so the event is reported as not
            // consumed; goBack or finish has already run.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
