/*
 * Toast-style image popup with a close button. The caller sets the image URL, which Glide loads,
 * and the click handlers. Back key-down dismisses the popup through ToastController.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.controller.ToastController;

/**
 * 提示视图
 */
public class FloatToastView extends FrameLayout {

    private final ImageView imageView;
    private final ImageView closeView;

    public FloatToastView(Context context) {
        super(context);
        inflate(context, R.layout.iap_float_toast_view, this);
        imageView = findViewById(R.id.image);
        closeView = findViewById(R.id.close);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // 返回按钮隐藏提示
            ToastController.getInstance().dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 设置拉起的图片链接
     */
    public void setImageUrl(String url) {
        // Loads asynchronously; a new call replaces any earlier request on the same ImageView.
        Glide.with(this)
                .load(url)
                .into(imageView);
    }

    /**
     * 关闭的回调
     */
    public void setOnCloseClickListener(OnClickListener onClickListener) {
        closeView.setOnClickListener(onClickListener);
    }

    /**
     * Clicks on the image are separate from the close button and go to the caller's own listener.
     */
    public void setOnImageClickListener(OnClickListener onClickListener) {
        imageView.setOnClickListener(onClickListener);
    }
}
