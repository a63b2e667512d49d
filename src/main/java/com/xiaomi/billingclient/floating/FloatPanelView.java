/*
 * Web-based panel with an orientation-specific layout. The caller loads its URL, wires the close
 * button and calls notifyAppear to run the page's window.onAppear function. A back press reports
 * the close to two controllers instead of removing the view itself. destroyWebView ends the web
 * view's use.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.controller.FloatController;
import com.xiaomi.billingclient.controller.PanelController;
import com.xiaomi.billingclient.utils.DeviceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

public class FloatPanelView extends FrameLayout {
    public static final String TAG = FloatPanelView.class.getSimpleName();

    private final SdkWebView webView;
    private final ViewGroup closeView;

    public FloatPanelView(Context context) {
        super(context);
        if (DeviceUtils.isLandscape(context)) {
            inflate(context, R.layout.iap_float_panel_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_panel_view_port, this);
        }
        webView = findViewById(R.id.panel_web_view);
        closeView = findViewById(R.id.close);
    }

    /**
     * 销毁网页视图
     */
    public void destroyWebView() {
        // A destroyed WebView must not be used again, so loadUrl and notifyAppear are not valid
        // after this call.
        webView.destroy();
    }

    /**
     * 加载url
     * @param url url
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * 通知出现
     */
    public void notifyAppear() {
        // Runs the global onAppear function in the currently loaded page; if the page defines
        // none, the script fails inside the page and nothing is reported here.
        webView.loadUrl("javascript:window.onAppear()");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // 返回按钮隐藏dialog
            PanelController.getInstance().setShowing(false);
            FloatController.getInstance().onPanelClosed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnCloseClickListener(OnClickListener onClickListener) {
        closeView.setOnClickListener(onClickListener);
    }
}
