/*
 * Forwards page-start and page-error events to an optional PageLoadListener, doing nothing when it
 * is null. Finished loads aren't reported here, and the Context argument is not kept.
 */
package com.xiaomi.billingclient.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.listener.PageLoadListener;

/**
 * The client's web view client: tells the listener, when there is one, that a page started loading
 * or failed to load.
 */
public class SdkWebViewClient extends WebViewClient {
    private final PageLoadListener loadListener;

    public SdkWebViewClient(Context context, PageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (loadListener != null) {
            loadListener.onLoadStarted();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures count, so a failing image or script inside a page that
        // otherwise loads doesn't report the page as failed.
        if (loadListener != null && request.isForMainFrame()) {
            loadListener.onLoadError();
        }
    }
}
