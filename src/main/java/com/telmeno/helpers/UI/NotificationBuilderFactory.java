/*
 * Creates a platform Notification.Builder bound to a channel id, a constructor that exists only
 * from API 26.
 */
package com.telmeno.helpers.UI;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
