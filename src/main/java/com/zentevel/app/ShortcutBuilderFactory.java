/*
 * Returns a new ShortcutInfo.Builder for the given context and shortcut id, taken straight from
 * its constructor.
 */
package com.zentevel.app;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class ShortcutBuilderFactory {
    public static ShortcutInfo.Builder create(Context context, String shortcutId) {
        return new ShortcutInfo.Builder(context, shortcutId);
    }
}
