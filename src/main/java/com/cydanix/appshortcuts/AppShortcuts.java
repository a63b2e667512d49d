/*
 * Wraps AndroidX ShortcutManagerCompat in static calls that publish, replace and delete launcher
 * shortcuts, each opening a URL through an ACTION_VIEW intent. Init must run first, because every
 * other method hands the stored Context to the shortcut manager. Shortcuts are keyed by appID,
 * which later update and remove calls use to find them.
 */
package com.cydanix.appshortcuts;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Collections;

public class AppShortcuts {

    /**
     * Shared by every method and set only by Init; until then it is null.
     */
    private static Context _context;

    public static void Init(Context context) {
        _context = context;
    }

    public static void AddShortcut(String appID, String shortName, String longName, String filename, String url) {
        IconCompat icon = IconCompat.createWithBitmap(BitmapFactory.decodeFile(filename));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(_context, appID).setShortLabel(shortName).setLongLabel(longName).setIcon(icon).setIntent(intent).build();
        // Pushing a shortcut whose ID already exists replaces it rather than adding a second one.
        ShortcutManagerCompat.pushDynamicShortcut(_context, shortcut);
    }

    /**
     * Same as the overload above, but the shortcut carries no icon.
     */
    public static void AddShortcut(String appID, String shortName, String longName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(_context, appID).setShortLabel(shortName).setLongLabel(longName).setIntent(intent).build();
        ShortcutManagerCompat.pushDynamicShortcut(_context, shortcut);
    }

    public static void RemoveAllShortcuts() {
        ShortcutManagerCompat.removeAllDynamicShortcuts(_context);
    }

    public static void RemoveShortcut(String appID) {
        ShortcutManagerCompat.removeDynamicShortcuts(_context, Collections.singletonList(appID));
    }

    public static void UpdateShortcut(String appID, String shortName, String longName, String filename, String url) {
        IconCompat icon = IconCompat.createWithBitmap(BitmapFactory.decodeFile(filename));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(_context, appID).setShortLabel(shortName).setLongLabel(longName).setIcon(icon).setIntent(intent).build();
        // Unlike pushDynamicShortcut, this only changes shortcuts that already exist with a
        // matching ID.
        ShortcutManagerCompat.updateShortcuts(_context, Collections.singletonList(shortcut));
    }
}
