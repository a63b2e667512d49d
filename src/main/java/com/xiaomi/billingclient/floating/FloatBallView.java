/*
 * Draggable floating icon with two states, shown by two child images: a ball and an edge bar.
 * Clicks on either forward to an OnFloatClickListener and report a fold or unfold analytics event
 * through BillingManager. onInterceptTouchEvent records the press position and takes over the
 * gesture once it moves past the system touch slop, so small movements still reach the children as
 * clicks. onTouchEvent then reports incremental drag offsets to an OnDragListener, clamped against
 * the status and navigation bars. Actually moving the view is left to that listener.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.manager.BillingManager;
import com.xiaomi.billingclient.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatBallView extends FrameLayout {
    public static final String TAG = FloatBallView.class.getSimpleName();

    private OnDragListener dragListener;

    private final ImageView floatBallView;
    private final ImageView edgeBarView;

    private OnFloatClickListener clickListener;

    public FloatBallView(Context context) {
        super(context);
        inflate(context, R.layout.iap_floating_ball_view, this);
        floatBallView = findViewById(R.id.float_ball);
        edgeBarView = findViewById(R.id.edge_bar);
        // 点击事件
        floatBallView.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onFloatBallClick(floatBallView);
            }
            reportUnfoldEvent();
        });
        edgeBarView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onEdgeBarClick(edgeBarView);
            }
            reportFoldEvent();
        });
        // Touch slop is the system's scaled distance a finger may travel before a gesture counts
        // as a drag.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Builds {"event_name":"cashier_item_click","item_type":"Floating","item_status":"fold"}. A
     * JSONException is only printed, and no event is reported in that case.
     */
    private void reportFoldEvent() {
        JSONObject eventArgs = new JSONObject();
        try {
            eventArgs.put("event_name", "cashier_item_click");
            eventArgs.put("item_type", "Floating");
            eventArgs.put("item_status", "fold");
            BillingManager.getInstance().reportEvent("cashier_item_click", eventArgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as reportFoldEvent, except item_status is "unfold".
     */
    private void reportUnfoldEvent() {
        JSONObject eventArgs = new JSONObject();
        try {
            eventArgs.put("event_name", "cashier_item_click");
            eventArgs.put("item_type", "Floating");
            eventArgs.put("item_status", "unfold");
            BillingManager.getInstance().reportEvent("cashier_item_click",eventArgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public ImageView getEdgeBarView() {
        return edgeBarView;
    }

    public int getEdgeBarVisibility() {
        return edgeBarView.getVisibility();
    }

    public int getFloatBallVisibility() {
        return floatBallView.getVisibility();
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBarView.setVisibility(visibility);
    }

    public void setFloatBallVisibility(int visibility) {
        floatBallView.setVisibility(visibility);
    }

    /**
     * 设置点击回调
     */
    public void setOnClickListener(OnFloatClickListener onFloatClickListener) {
        this.clickListener = onFloatClickListener;
    }

    public interface OnFloatClickListener {
        void onFloatBallClick(View ico);

        void onEdgeBarClick(View bar);
    }

    /**
     * Last raw screen position of the gesture. It is set on press and then advanced after each
     * move, so onDrag receives per-event deltas, not totals since the press.
     */
    private float downX, downY;

    private final int touchSlop;
    private boolean dragged;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so later deltas measure finger movement on screen rather
                // than within the view.
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture from the child, which then gets a cancel and no
                // click. If movement stays within the slop on both axes, the child keeps the
                // gesture.
                if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX, eventY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                eventX = event.getRawX();
                eventY = event.getRawY();

                // 防止上下越界
                if (eventY - event.getY() < DeviceUtils.getStatusBarHeight()) {
                    // eventY - event.getY() is the view's top on screen. If that is above the
                    // status bar, upward movement is dropped. Example: downY 100, eventY 90, getY
                    // 20 gives top 70, which is below a bar height of 80, so eventY becomes 100
                    // and dy is 0.
                    eventY = Math.max(eventY, downY);
                }
                // eventY + getHeight() - event.getY() is the view's bottom on screen. If that
                // passes screen height minus the navigation bar, downward movement is dropped the
                // same way.
                if (eventY + getHeight() - event.getY() > DeviceUtils.getScreenHeight(getContext()) - DeviceUtils.getNavigationBarHeight()) {
                    eventY = Math.min(eventY, downY);
                }

                if (dragListener != null) {
                    dragListener.onDrag(eventX - downX, eventY - downY);
                }
                // Storing the clamped value keeps the next delta relative to where the reported
                // position stopped.
                downX = eventX;
                downY = eventY;
                // Every move is consumed so the rest of the drag keeps arriving here.
                return true;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP");
                if (dragListener != null) {
                    // Called only when a listener is set; the release then continues to the
                    // FrameLayout's default handling.
                    dragListener.onDragEnd();
                    dragged = true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置 移动监听
     */
    public void setOnDetectDragListener(OnDragListener onDragListener) {
        this.dragListener = onDragListener;
    }

    public interface OnDragListener {
        void onDrag(float dx, float dy);

        void onDragEnd();
    }

    /**
     * 关闭监听
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    public void showIcon() {
        floatBallView.setBackgroundResource(R.drawable.iap_float_ball_icon);
    }

    public void startIconAnimation() {
        // Requires the ball's background to be an AnimationDrawable; any other drawable makes this
        // cast throw ClassCastException.
        AnimationDrawable iconAnimDrawable = (AnimationDrawable) floatBallView.getBackground();
        iconAnimDrawable.start();
    }
}
