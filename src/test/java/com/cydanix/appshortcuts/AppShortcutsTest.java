/*
 * Runs AppShortcuts' static calls against Robolectric's shortcut store and reads the dynamic
 * shortcut list after each step. Shortcuts are added with and without an icon path, one is updated
 * by id, one is removed, then all are removed. Init is called first with the application context.
 */
package com.cydanix.appshortcuts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<ShortcutInfoCompat> shortcuts() {
        return ShortcutManagerCompat.getDynamicShortcuts(context);
    }

    @Test
    public void addsUpdatesAndRemovesShortcuts() throws Exception {
        // A real 8 by 8 PNG is written to the cache directory, so the icon-path overload has a
        // decodable file to load.
        File icon = new File(context.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AppShortcuts.Init(context);
        AppShortcuts.AddShortcut("daily", "Daily", "Daily puzzle", icon.getPath(), "wow://daily");
        // The four-argument overload takes no icon path.
        AppShortcuts.AddShortcut("shop", "Shop", "Coin shop", "wow://shop");
        assertEquals(2, shortcuts().size());

        AppShortcuts.UpdateShortcut("daily", "Today", "Today's puzzle", icon.getPath(), "wow://today");
        // The update keeps the id "daily" and replaces the short label and the intent's data URI,
        // both read back from the stored shortcut.
        ShortcutInfoCompat daily = shortcuts().stream().filter(s -> s.getId().equals("daily")).findFirst().get();
        assertEquals("Today", daily.getShortLabel().toString());
        assertEquals("wow://today", daily.getIntent().getDataString());

        AppShortcuts.RemoveShortcut("daily");
        // After "daily" is removed only "shop" is left, so index 0 is well defined.
        assertEquals("shop", shortcuts().get(0).getId());
        assertEquals(1, shortcuts().size());

        AppShortcuts.RemoveAllShortcuts();
        assertEquals(0, shortcuts().size());
    }
}
