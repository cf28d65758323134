/*
 * Exposes the NotificationChannel constructor as a static method, passing id, name and importance
 * through unchanged.
 */
package com.zentevel.app;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
