/*
 * Image popup whose layout is chosen by orientation at construction, and both layouts must provide
 * the img and close ids. The image is loaded from a URL via Glide. The caller wires the image and
 * close clicks, and back closes the popup through ImageController.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.controller.ImageController;
import com.xiaomi.billingclient.utils.DeviceUtils;

public class FloatImageView extends FrameLayout {

    private final ImageView imageView;
    private final ImageView closeView;

    public FloatImageView(Context context) {
        super(context);
        // Orientation is read only here, so a later rotation keeps the layout chosen at
        // construction.
        if (DeviceUtils.isLandscape(context)) {
            inflate(context, R.layout.iap_float_image_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_image_view_port, this);
        }
        imageView = findViewById(R.id.img);
        closeView = findViewById(R.id.close);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key-down is consumed, and the image is hidden through the controller rather than by
        // removing this view directly.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // 返回按钮隐藏图片
            ImageController.getInstance().dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 加载图片
     * @param url url
     */
    public void setImageUrl(String url) {
        // Glide loads asynchronously, so the ImageView keeps its previous content until the load
        // completes.
        Glide.with(this)
                .load(url)
                .into(imageView);
    }

    public void setOnCloseClickListener(OnClickListener onClickListener) {
        closeView.setOnClickListener(onClickListener);
    }

    public void setOnImageClickListener(OnClickListener onClickListener) {
        imageView.setOnClickListener(onClickListener);
    }
}
