package com.xiaomi.billingclient.controller.window;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.controller.FloatController;
import com.xiaomi.billingclient.controller.PanelController;
import com.xiaomi.billingclient.floating.WebActivity;
import com.xiaomi.billingclient.utils.Logger;
import com.xiaomi.billingclient.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The client's floating windows over the game's activity: the float ball, while
 * "float_ball_status" is on, the float panel and the web page the panel opens.
 */
public class FloatWindowManager {
    private static final String TAG = "FloatWindowManager";
    private static final FloatWindowManager INSTANCE = new FloatWindowManager();

    private WeakReference<Activity> host = new WeakReference<>(null);
    private boolean webActivityOpen;

    private FloatWindowManager() {
    }

    public static FloatWindowManager getInstance() {
        return INSTANCE;
    }

    /** Shows the float ball over the activity, when it is on. */
    public void attach(Activity activity) {
        host = new WeakReference<>(activity);
        if (PreferenceUtils.getBoolean(activity, "float_ball_status", false)) {
            FloatController.getInstance().show(activity);
        }
    }

    /** Removes the float ball and panel. */
    public void detach() {
        FloatController.getInstance().dismiss();
        PanelController.getInstance().close();
        host = new WeakReference<>(null);
    }

    /** Opens the float panel on the page that jsonData's "page" names, or on its first page. */
    public void openFloatPanel(String jsonData) {
        Activity activity = host.get();
        if (activity == null) {
            Logger.log(TAG, "no activity for the float panel");
            return;
        }
        Uri.Builder url = Uri.parse(SdkDebugConfig.floatPanelUrl).buildUpon();
        String page = readField(jsonData, "page");
        if (!page.isEmpty()) {
            url.appendQueryParameter("page", page);
        }
        // Pages call in from their own thread; views change on the main thread.
        activity.runOnUiThread(() -> {
            FloatController.getInstance().onPanelOpened();
            PanelController.getInstance().open(activity, url.build().toString());
        });
    }

    public void openOrderList(String jsonData) {
        openFloatPanel(jsonData);
    }

    public void openPayMethod(String jsonData) {
        openFloatPanel(jsonData);
    }

    /** Opens WebActivity on jsonData's "url", unless one is open already. */
    public void openWebActivity(String jsonData) {
        Activity activity = host.get();
        if (activity == null || webActivityOpen) {
            return;
        }
        webActivityOpen = true;
        activity.startActivity(new Intent(activity, WebActivity.class).putExtra("extra_url", readField(jsonData, "url")));
    }

    public void setWebActivityOpen(boolean open) {
        webActivityOpen = open;
    }

    private static String readField(String jsonData, String name) {
        if (jsonData == null) {
            return "";
        }
        try {
            return new JSONObject(jsonData).optString(name);
        } catch (JSONException e) {
            Logger.log(TAG, "no JSON object: " + jsonData);
            return "";
        }
    }
}
