/*
 * Thin public facade over the BillingManager singleton: every instance method forwards to
 * BillingManager.getInstance(), so all clients share one manager state. Setup runs
 * newBuilder(context), which initializes the manager, then setListener and build, which install
 * the purchase-update listener. startConnection then connects, and isReady reports whether the
 * connection succeeded. enableFloatView also ties the floating icon to one activity's lifecycle.
 * The nested annotations restrict response codes, SKU types and orientations at compile time only.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.xiaomi.billingclient.controller.window.FloatWindowManager;
import com.xiaomi.billingclient.manager.BillingManager;
import com.xiaomi.billingclient.utils.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BillingClient {

    /**
     * Private, so instances come only from Builder.build. A builder without setListener hands a
     * null listener to the manager.
     */
    private BillingClient(@NonNull Builder builder) {
        BillingManager.getInstance().setPurchasesUpdatedListener(builder.purchasesUpdatedListener);
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        // Initializes the shared manager as a side effect each time a builder is created, before
        // any client exists.
        BillingManager.getInstance().init(context);
        return new BillingClient.Builder();
    }

    /**
     * 消耗商品
     *
     * @param purchaseToken          购买token
     * @param consumeResponseListener 消耗成功回调
     */
    public void consumeAsync(@NonNull String purchaseToken, @NonNull ConsumeResponseListener consumeResponseListener) {
        BillingManager.getInstance().consumeAsync(purchaseToken, consumeResponseListener);
    }

    /**
     * 确认商品
     *
     * @param purchaseToken          购买的token
     * @param acknowledgePurchaseResponseListener 确认商品回调
     */
    public void acknowledgePurchase(@NonNull String purchaseToken,
                                    @NonNull AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        BillingManager.getInstance().acknowledgePurchase(purchaseToken, acknowledgePurchaseResponseListener);
    }

    /**
     * 查询购买
     *
     * @param skuType 购买类型，可选商品与订阅
     * @param listener 查询购买结果回调
     */
    public void queryPurchasesAsync(@SkuType String skuType, @NonNull PurchasesResponseListener listener) {
        BillingManager.getInstance().queryPurchasesAsync(skuType, listener);
    }

    /**
     * 开启监听service
     */
    public void startConnection(@NonNull BillingClientStateListener billingClientStateListener) {
        BillingManager.getInstance().startConnection(billingClientStateListener);
    }

    /**
     * Holds only the purchase-update listener. Each build call creates a new client and installs
     * that listener on the same shared manager again.
     */
    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient(this);
        }
    }


    /**
     * 结束链接
     */
    public void endConnection() {
        BillingManager.getInstance().endConnection();
    }

    /**
     * 开启购买窗体
     *
     * @param billingFlowParams 购买传递的参数
     * @param activity          开启购买的activity
     * @return 开启购买的结果
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity,
                                           @NonNull BillingFlowParams billingFlowParams) {
        // Unlike the other operations, this returns the manager's result directly instead of
        // through a listener.
        return BillingManager.getInstance().launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * 查询商品信息
     */
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams skuDetailsParams,
                                     @NonNull SkuDetailsResponseListener listener) {
        BillingManager.getInstance().querySkuDetailsAsync(skuDetailsParams, listener);
    }

    /**
     * 开启悬浮图标
     * @param activity 传入activity
     */
    public void enableFloatView(@NonNull Activity activity) {
        // The captured activity is compared by identity inside the callbacks, because the callback
        // receives events for every activity of the application.
        final Activity hostActivity = activity;
        // The callback is registered on the Application, so it sees lifecycle events for all
        // activities, but only events for hostActivity trigger any work.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.log("TAG==", "onActivityResumed");
                // attach runs on every resume of the host activity, not just the first.
                if (hostActivity == activity) {
                    FloatWindowManager.getInstance().attach(hostActivity);
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.log("TAG==", "onActivityDestroyed");
                // When the host is destroyed, the float view is dismissed and this callback
                // unregisters itself, so the application no longer holds it.
                if (activity == hostActivity) {
                    BillingManager.getInstance().dismissFloatView();
                    hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

            }
        });
        // Calling enableFloatView twice for the same activity registers two callbacks, and both
        // attach on each resume.
        BillingManager.getInstance().enableFloatView(activity);

    }

    /**
     * 设置购买界面横竖屏模式
     *
     * @param orientationType 横屏与竖屏
     */
    public void setScreenOrientation(@OrientationType int orientationType) {
        BillingManager.getInstance().setScreenOrientation(orientationType);
    }

    /**
     * 隐藏悬浮图标
     */
    public void dismissFloatView(){
        BillingManager.getInstance().dismissFloatView();
    }

    /**
     * 返回是否成功链接service
     */
    public boolean isReady() {
        return BillingManager.getInstance().isReady();
    }

    /**
     * 回调返回code
     */
    @IntDef({
            BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.PAYMENT_UNKNOWN,
            BillingResponseCode.PAYMENT_SHOW_DIALOG
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        // Values 0 to 10 are the ones listed in @IntDef; the negative codes below are declared as
        // constants but are not in that list.
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int PAYMENT_UNKNOWN = 9;
        int PAYMENT_SHOW_DIALOG = 10;

        /**
         * 服务断开
         */
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        /**
         * 服务超时
         */
        int SERVICE_TIMEOUT = -3;
        /**
         * 网络不正常
         */
        int NET_NOT_WORK = -4;
    }


    /**
     * 购买类型
     */
    @StringDef({
            SkuType.INAPP,
            SkuType.SUBS
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        // With SOURCE retention, @StringDef only lets lint check call sites; at runtime any string
        // is passed to queryPurchasesAsync.
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * 横竖屏模式
     */
    @IntDef({
            OrientationType.PORTRAIT,
            OrientationType.LANDSCAPE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationType {
        // LANDSCAPE is 0 and PORTRAIT is 1. setScreenOrientation passes the int unchanged, with no
        // runtime check.
        int LANDSCAPE = 0;
        int PORTRAIT = 1;
    }

}
