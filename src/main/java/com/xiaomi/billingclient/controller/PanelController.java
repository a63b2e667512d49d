/*
 * Keeps at most one float panel, on the decor view of the activity last passed to open, and
 * remembers the URL it loaded. open reuses the panel and only notifies the page when the URL
 * matches; setShowing hides it but keeps its page; close destroys the web view and drops the
 * panel, so the next open loads afresh.
 */
package com.xiaomi.billingclient.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.billingclient.floating.FloatPanelView;

/**
 * The float panel over the game's activity. Hiding it keeps its page; closing it destroys the page.
 */
public class PanelController {
    private static final PanelController INSTANCE = new PanelController();

    private FloatPanelView panel;
    private String url;

    private PanelController() {
    }

    public static PanelController getInstance() {
        return INSTANCE;
    }

    /** Shows the panel on url: a hidden panel already on that page is shown again. */
    public void open(Activity activity, String url) {
        // A panel lives in one activity's window; opening on another activity closes it so a new
        // one is built there.
        if (panel != null && panel.getContext() != activity) {
            close();
        }
        if (panel == null) {
            panel = new FloatPanelView(activity);
            panel.setFocusableInTouchMode(true);
            panel.setOnCloseClickListener(v -> {
                close();
                FloatController.getInstance().onPanelClosed();
            });
            ((ViewGroup) activity.getWindow().getDecorView()).addView(panel,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A new panel has loaded nothing, so clearing the remembered URL forces the load below
            // even when the URL equals the one shown before a close.
            this.url = null;
        }
        if (url.equals(this.url)) {
            panel.notifyAppear();
        } else {
            this.url = url;
            panel.loadUrl(url);
        }
        setShowing(true);
    }

    public void setShowing(boolean showing) {
        if (panel == null) {
            return;
        }
        panel.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (showing) {
            panel.requestFocus();
        }
    }

    public void close() {
        if (panel == null) {
            return;
        }
        panel.destroyWebView();
        ViewGroup parent = (ViewGroup) panel.getParent();
        if (parent != null) {
            parent.removeView(panel);
        }
        panel = null;
    }
}
