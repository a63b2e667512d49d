/*
 * Configures a WebView to host payment pages: transparent, hardware-layered, JavaScript and DOM
 * storage on, file access off, no cache, text zoom fixed at 100%, and a tagged user agent. Every
 * constructor runs initSettings, which registers an SdkWebBridgeJS for page scripts, a client that
 * reports main-frame load errors, and a chrome client that consumes console messages. The bridge
 * calls back into notifyLoadFinished and sendResultToH5. sendResultToH5 forwards JSON to the
 * registered JsCallback and then posts destroy to the UI thread. The listener and callback are
 * plain fields filled by setters, so they must be set before the page triggers them.
 */
package com.xiaomi.billingclient.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.callback.JsCallback;
import com.xiaomi.billingclient.callback.JsResultCallback;
import com.xiaomi.billingclient.listener.PageLoadListener;
import com.xiaomi.billingclient.manager.JsBridgeDispatcher;
import com.xiaomi.billingclient.utils.Logger;

import org.json.JSONException;

public class BaseWebView extends WebView {

    /**
     * Global name under which page scripts reach the bridge object.
     */
    private static final String JS_INTERFACE_NAME = "IapJsKit";
    /**
     * Marker appended to the default user agent so loaded pages can see they run inside this view.
     */
    private static final String USER_AGENT_SUFFIX = "/iapPay";
    /**
     * Receives results forwarded by sendResultToH5; while null, results are dropped but the view
     * is still destroyed.
     */
    private JsCallback h5Callback;
    private PageLoadListener loadListener;

    public BaseWebView(Context context) {
        super(context);
        initSettings(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings(context);
    }

    /**
     * Reached from the bridge's pageLoadFinish, which runs on the WebView's JavaScript bridge
     * thread rather than the UI thread, so the listener is called on that thread too.
     */
    public void notifyLoadFinished() {
        if (loadListener != null) {
            loadListener.onLoadFinished();
        }
    }

    /**
     * A malformed json only logs the JSONException. Destroy is posted rather than called directly
     * because this runs on the bridge thread. It is posted whether or not a callback is set, so
     * delivering a result always ends this view.
     */
    public void sendResultToH5(String json) {
        if (h5Callback != null) {
            try {
                JsBridgeDispatcher.dispatch(json, h5Callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        post(this::destroy);
    }

    /**
     * The callback must be non-null, because the method reference callback::onResult dereferences
     * it before evaluateJavascript runs.
     */
    public void evaluateScript(String script, JsResultCallback callback) {
        evaluateJavascript(script, callback::onResult);
    }

    /**
     * Teardown order: detach from the parent, drop the touch listener, stop loading, disable
     * JavaScript, clear history and blank the page, then free native resources. An exception from
     * super.destroy is only logged.
     */
    @Override
    public void destroy() {
        // 将webview自身从父容器中移出
        ViewParent viewParent = getParent();
        // The parent is cast to ViewGroup, so the view must sit in a ViewGroup or have no parent.
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(this);
        }
        setOnTouchListener(null);
        // 停止加载url
        stopLoading();
        // With JavaScript off, the blank page loaded below runs no scripts and no longer reaches
        // the bridge.
        getSettings().setJavaScriptEnabled(false);
        clearHistory();
        loadUrl("about:blank");
        removeAllViews();
        try {
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setH5ToCallBack(JsCallback callback) {
        h5Callback = callback;
    }

    /**
     * Replaces the error-reporting client installed in initSettings, so after this call
     * onLoadError is no longer reported unless the new client does it.
     */
    public void setViewClient(WebViewClient webViewClient) {
        this.setWebViewClient(webViewClient);
    }

    public void setWebViewLoadListener(PageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Runs once from each constructor, before any subclass constructor code, so a subclass can
     * still override the clients set here.
     */
    private void initSettings(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Remote debugging is a process-wide static switch, so the debug flag affects every
        // WebView in the app.
        WebView.setWebContentsDebuggingEnabled(SdkDebugConfig.debug);
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(false);
        // With LOAD_NO_CACHE every page and resource is fetched from the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSetting.setTextZoom(100);
        String userAgent = webSetting.getUserAgentString();
        // The contains check keeps the suffix from being appended twice when the string already
        // carries it.
        if (!userAgent.contains(USER_AGENT_SUFFIX)) {
            webSetting.setUserAgentString(userAgent + USER_AGENT_SUFFIX);
        }
        // The bridge keeps this view so it can reach its context and call back into
        // notifyLoadFinished and sendResultToH5.
        this.addJavascriptInterface(new SdkWebBridgeJS(this), JS_INTERFACE_NAME);
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.debug("TAG = ", "onReceivedError");
                // Only failures of the main document count as a load error; failed subresources
                // such as images or scripts are only logged.
                if (loadListener != null && request.isForMainFrame()) {
                    loadListener.onLoadError();
                }
            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so page console output is not
                // passed on to the default handling.
                return true;
            }
        });
    }
}
