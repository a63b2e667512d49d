/*
 * Robolectric tests of the floating ball, its panel and the web-activity launcher that
 * BillingClient.enableFloatView attaches to a host activity's window. The views are found among
 * the decor view's direct children. Their state is read back through the bridge of a separate
 * SdkWebView, which ServicePage takes from its "IapJsKit" interface. Panel clicks are checked by
 * the item_status that ServicePage.request reads from the newest pending service request.
 */
package com.xiaomi.billingclient.floating;

import static com.xiaomi.billingclient.manager.ServicePage.bridge;
import static com.xiaomi.billingclient.manager.ServicePage.idle;
import static com.xiaomi.billingclient.manager.ServicePage.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.config.SdkDebugConfig;
import com.xiaomi.billingclient.web.SdkWebBridgeJS;
import com.xiaomi.billingclient.web.SdkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own created, started and
     * resumed host activity.
     */
    private final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    private final Activity game = host.get();

    /**
     * Looks only one level deep: the first direct child of the decor view of the given type is
     * returned, and null if none is attached.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Reads the last URL the shadow saw loaded into the panel's web view, including javascript:
     * calls.
     */
    private static String panelUrl(FloatPanelView panel) {
        return shadowOf((WebView) panel.findViewById(R.id.panel_web_view)).getLastLoadedUrl();
    }

    /**
     * The event's down and event times are both 0; x and y go through dispatchTouchEvent, so a
     * drag is a DOWN, some MOVEs and an UP on the same view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void floatBallOpensAndFoldsThePanelMovesAndGoesWithItsHost() {
        BillingClient.newBuilder(game).build().enableFloatView(game);
        FloatBallView ball = find(FloatBallView.class);
        // The bridge belongs to an unrelated web view, yet it reports the ball as shown, so the
        // float-ball status is not kept per view.
        SdkWebBridgeJS bridge = bridge(new SdkWebView(game));
        assertTrue(bridge.getFloatBallStatus());

        // The first click adds a panel that loads floatPanelUrl, hides the ball and reports
        // "unfold" to the service.
        ball.findViewById(R.id.float_ball).performClick();
        FloatPanelView panel = find(FloatPanelView.class);
        assertEquals(SdkDebugConfig.floatPanelUrl, panelUrl(panel));
        assertEquals(View.GONE, ball.getFloatBallVisibility());
        assertTrue(request("data").contains("\"item_status\":\"unfold\""));

        // Back folds the open panel and brings the ball back instead of finishing the game
        // activity.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, ball.getFloatBallVisibility());
        assertFalse(game.isFinishing());

        ball.findViewById(R.id.float_ball).performClick();
        // Reopening reuses the folded panel: it only calls window.onAppear() instead of loading
        // the page again.
        assertEquals("javascript:window.onAppear()", panelUrl(panel));
        ball.getEdgeBarView().performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(request("data").contains("\"item_status\":\"fold\""));

        // The "page" value of the JSON becomes a query parameter: {"page":"orders"} gives
        // floatPanelUrl + "?page=orders".
        bridge.openOrderList("{\"page\":\"orders\"}");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(SdkDebugConfig.floatPanelUrl + "?page=orders", panelUrl(panel));
        // Unlike folding, close removes the panel from the decor view, and the ball shows again.
        panel.findViewById(R.id.close).performClick();
        assertNull(find(FloatPanelView.class));
        assertEquals(View.VISIBLE, ball.getFloatBallVisibility());

        // The ball moves by the last point minus the DOWN point: (70 − 10, 100 − 10) = (60, 90),
        // so the MOVE to (60, 90) in between doesn't add to the shift.
        float x = ball.getX();
        float y = ball.getY();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 90);
        touch(ball, MotionEvent.ACTION_MOVE, 70, 100);
        touch(ball, MotionEvent.ACTION_UP, 70, 100);
        assertEquals(x + 60, ball.getX(), 0.1);
        assertEquals(y + 90, ball.getY(), 0.1);

        // Pausing and resuming keeps the same ball; destroying the host removes it and clears the
        // status the bridge reports.
        host.pause().resume();
        assertEquals(ball, find(FloatBallView.class));
        host.pause().stop().destroy();
        assertNull(find(FloatBallView.class));
        assertFalse(bridge.getFloatBallStatus());
    }

    @Test
    public void webActivityOpensOnceAtATimeAndClosesFromItsHeader() {
        BillingClient.newBuilder(game).build().enableFloatView(game);
        SdkWebBridgeJS bridge = bridge(new SdkWebView(game));
        bridge.openWebActivity("{\"url\":\"http://localhost/help\"}");
        bridge.openWebActivity("{\"url\":\"http://localhost/rules\"}");
        // Runs the work posted to the main looper so that any started activity is recorded.
        idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        // The second call, made while the first web activity is pending, starts nothing, and the
        // first URL wins.
        assertNull(shadowOf(game).getNextStartedActivity());

        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, started).setup();
        assertEquals("http://localhost/help", shadowOf((WebView) web.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.get().findViewById(R.id.web_view_head).getVisibility());
        web.get().findViewById(R.id.bar_back).performClick();
        assertTrue(web.get().isFinishing());
        // After the web activity has finished and been destroyed, a new request opens one again,
        // with its URL in the "extra_url" extra.
        web.pause().stop().destroy();

        bridge.openWebActivity("{\"url\":\"http://localhost/rules\"}");
        idle();
        assertEquals("http://localhost/rules", shadowOf(game).getNextStartedActivity().getStringExtra("extra_url"));
    }
}
