/*
 * Rounded container for a coupon web page. It inflates a web view and clips itself to 10dp corners
 * through RoundFrameLayout. It closes through CouponController when the page closes its window or
 * when the back key is pressed.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.controller.CouponController;
import com.xiaomi.billingclient.utils.DeviceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

public class FloatCouponView extends RoundFrameLayout {
    private final SdkWebView webView;

    public FloatCouponView(Context context) {
        super(context);
        inflate(context, R.layout.iap_float_coupon_view, this);
        webView = findViewById(R.id.coupon_web_view);
        // set round radius
        setCornerRadii(DeviceUtils.dpToPx(10.0F), DeviceUtils.dpToPx(10.0F), DeviceUtils.dpToPx(10.0F), DeviceUtils.dpToPx(10.0F));
        setupWebChromeClient();
    }

    private void setupWebChromeClient() {
        // WebView reports a page script calling window.close() through onCloseWindow, so the page
        // itself can dismiss the coupon.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // 关闭时回调
                CouponController.getInstance().dismiss();
            }
        });
    }

    /**
     * 加载url
     *
     * @param url url
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of back is consumed; the matching key-up still goes to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // 返回按钮隐藏dialog
            CouponController.getInstance().dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
