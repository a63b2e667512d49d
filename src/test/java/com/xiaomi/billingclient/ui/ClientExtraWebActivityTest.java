/*
 * Tests ClientExtraWebActivity, which is opened with "type" and "url" extras. It loads the URL,
 * and its bridge's saveBindInfo finishes with result 200 and a "bindInfo" extra. What back does
 * depends on the type. The helpers click a button of the newest AlertDialog and run the main
 * looper, so a test can pass a payment-status prompt.
 */
package com.xiaomi.billingclient.ui;

import static com.xiaomi.billingclient.manager.ServicePage.bridge;
import static com.xiaomi.billingclient.manager.ServicePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.xiaomi.billingclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientExtraWebActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its page is loaded before
     * the test looks.
     */
    private static ClientExtraWebActivity open(String type) {
        Intent intent = new Intent().putExtra("type", type).putExtra("url", "http://localhost/bind");
        return Robolectric.buildActivity(ClientExtraWebActivity.class, intent).setup().get();
    }

    /**
     * Takes the newest dialog, so it must follow a call that shows one.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * In these tests the negative button is the one that leaves; the positive one stays on the
     * page.
     */
    private static void leave(ClientExtraWebActivity page) {
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void loadsItsPageAndSavesBindInfo() {
        ClientExtraWebActivity page = open("2");
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals("http://localhost/bind", shadowOf(webView).getLastLoadedUrl());
        bridge(webView).saveBindInfo("card-7");
        ShadowActivity shadow = shadowOf(page);
        assertEquals(200, shadow.getResultCode());
        assertEquals("card-7", shadow.getResultIntent().getStringExtra("bindInfo"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingAnUnknownOrCanceledPayment() {
        // An UNKNOWN payment asks first: the positive button keeps the page, and the negative one
        // ends it with result 300 and type "1".
        ClientExtraWebActivity unknown = open(ClientPaymentWebActivity.PaymentStatus.UNKNOWN);
        unknown.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(unknown.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(unknown.isFinishing());
        leave(unknown);
        assertEquals(300, shadowOf(unknown).getResultCode());
        assertEquals("1", shadowOf(unknown).getResultIntent().getStringExtra("type"));

        // A CANCELED payment also asks, and leaving ends with RESULT_CANCELED.
        ClientExtraWebActivity canceled = open(ClientPaymentWebActivity.PaymentStatus.CANCELED);
        leave(canceled);
        assertTrue(canceled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());

        // Any other type, here "2", finishes at once from the header's back button, with no dialog
        // to answer.
        ClientExtraWebActivity other = open("2");
        other.findViewById(R.id.bar_back).performClick();
        assertTrue(other.isFinishing());
    }
}
