package com.xiaomi.billingclient.controller;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.billingclient.controller.window.FloatWindowManager;
import com.xiaomi.billingclient.floating.FloatBallView;
import com.xiaomi.billingclient.utils.DeviceUtils;

/**
 * The float ball over the game's activity. Tapping the ball opens the float panel and folds the
 * ball into its edge bar; tapping the bar hides the panel, and the ball comes back when the panel
 * is closed. Dragging moves the ball.
 */
public class FloatController implements FloatBallView.OnFloatClickListener, FloatBallView.OnDragListener {
    private static final FloatController INSTANCE = new FloatController();

    private FloatBallView ball;

    private FloatController() {
    }

    public static FloatController getInstance() {
        return INSTANCE;
    }

    /** Adds the ball to the activity's window, unless it is there already. */
    public void show(Activity activity) {
        if (ball != null && ball.getContext() == activity) {
            return;
        }
        dismiss();
        ball = new FloatBallView(activity);
        ball.setOnClickListener(this);
        ball.setOnDetectDragListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.topMargin = DeviceUtils.getStatusBarHeight();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(ball, params);
        ball.showIcon();
        ball.startIconAnimation();
    }

    public void dismiss() {
        if (ball == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) ball.getParent();
        if (parent != null) {
            parent.removeView(ball);
        }
        ball = null;
    }

    public void onPanelOpened() {
        if (ball != null) {
            ball.setFloatBallVisibility(View.GONE);
            ball.setEdgeBarVisibility(View.VISIBLE);
        }
    }

    public void onPanelClosed() {
        if (ball != null) {
            ball.setFloatBallVisibility(View.VISIBLE);
            ball.setEdgeBarVisibility(View.GONE);
        }
    }

    @Override
    public void onFloatBallClick(View ico) {
        FloatWindowManager.getInstance().openFloatPanel(null);
    }

    @Override
    public void onEdgeBarClick(View bar) {
        PanelController.getInstance().setShowing(false);
        onPanelClosed();
    }

    @Override
    public void onDrag(float dx, float dy) {
        ball.setX(ball.getX() + dx);
        ball.setY(ball.getY() + dy);
    }

    @Override
    public void onDragEnd() {
    }
}
