/*
 * Checks that PurchaseManager, with no store ready under Robolectric, answers each
 * queryPreviousPurchases call, with or without a product id array, with an empty product list and
 * code -1 once the looper idles.
 */
package com.elrifen.purchasemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    @Test
    public void queriesWithoutAReadyStoreAnswerEmptyAndDisconnected() {
        PurchaseManager manager = new PurchaseManager(Robolectric.buildActivity(Activity.class).setup().get());
        List<Object> answers = new ArrayList<>();
        manager.queryPreviousPurchases((products, code) -> { answers.add(products); answers.add(code); });
        manager.queryPreviousPurchases((products, code) -> { answers.add(products); answers.add(code); },
                new String[]{"remove_ads"});
        shadowOf(Looper.getMainLooper()).idle();
        // The lists are compared as strings, so only contents and order count, not the list type
        // the manager uses.
        assertEquals(List.of(List.of(), -1, List.of(), -1).toString(), answers.toString());
    }
}
