/*
 * Swaps the default error-reporting client for an SdkWebViewClient built from the context; the
 * one-argument constructor delegates to the two-argument one, so both install it.
 */
package com.xiaomi.billingclient.web;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.billingclient.client.SdkWebViewClient;

public class SdkWebView extends BaseWebView {

    public SdkWebView(Context context) {
        this(context, null);
    }

    public SdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewClient(new SdkWebViewClient(context, null));
    }

    public SdkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setViewClient(new SdkWebViewClient(context, null));
    }

}
