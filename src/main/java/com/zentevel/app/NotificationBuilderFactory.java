/*
 * Creates a Notification.Builder for the given context and channel id by calling its constructor
 * directly.
 */
package com.zentevel.app;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilderFactory {
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
