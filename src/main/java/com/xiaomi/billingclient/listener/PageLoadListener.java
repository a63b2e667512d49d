package com.xiaomi.billingclient.listener;

/**
 * Follows a page's loading: started, finished (the page says so through the bridge), or failed.
 */
public interface PageLoadListener {
    void onLoadStarted();

    void onLoadFinished();

    default void onLoadError() {
    }
}
