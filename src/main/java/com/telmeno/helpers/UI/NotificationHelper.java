/*
 * Builds and posts status-bar notifications, using the platform Notification.Builder on API 26 and
 * above and the androidx NotificationCompat.Builder below that. The create methods only build a
 * Notification. The show methods get the NotificationManager, substitute the resource-defined
 * channel when none is passed on API 26+, and post under the given id, so a later post with the
 * same id replaces the earlier one. The convenience methods fill in the stock info icon and fixed
 * flags. NotificationActionHolder carries the icon, label and PendingIntent for each action
 * button.
 */
package com.telmeno.helpers.UI;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import compat.NotificationChannelFactory;
import resources.NotificationStrings;

public class NotificationHelper {

    /**
     * Builds an expandable notification whose collapsed line and expanded body show the same text.
     * On API 26+ the channel must be non-null because its id is read at once, and title must be
     * non-null because isEmpty is called on it. Below 26 the title is set even when empty.
     */
    public static Notification createBigTextStyleNotification(Context context,
                                                              String title,
                                                              String text,
                                                              int icon,
                                                              NotificationChannel channel,
                                                              boolean ring,
                                                              boolean autoCancel,
                                                              boolean ongoing,
                                                              PendingIntent intent,
                                                              List<NotificationActionHolder> actions) {
        Notification result;

        if (Build.VERSION.SDK_INT >= 26) {
            BuilderCompat.prepare();
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // Only API 26+ reaches this branch. On these versions sound and importance come from
            // the channel, so the ring flag is not read here.
            Notification.Builder builder = NotificationBuilderFactory.createBuilder(context, channel.getId())
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(text))
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(intent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);

            if (!title.isEmpty()) {
                builder.setContentTitle(title);
            }

            if (actions != null) {
                for (NotificationActionHolder holder : actions) {
                    // Each holder adds one action button in list order; an empty list adds none.
                    // The holder's private fields are readable here because the class is nested in
                    // NotificationHelper.
                    builder.addAction(new Notification.Action.Builder(holder.icon, holder.title, holder.actionIntent).build());
                }
            }

            result = builder.build();
        } else {
            // This branch never reads channel, so a null channel is acceptable below API 26.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text))
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(intent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);

            // Below API 26 sound is set per notification, so ring maps to the system default
            // notification sound.
            if (ring) {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            if (actions != null) {
                for (NotificationActionHolder holder : actions) {
                    builder.addAction(new NotificationCompat.Action.Builder(holder.icon, holder.title, holder.actionIntent).build());
                }
            }

            result = builder.build();
        }

        return result;
    }

    /**
     * Registers a low-importance channel with the caller's id and name and returns it. Below API
     * 26 nothing is registered and null is returned, which the create methods accept only on that
     * path. Registering an id that already exists does not add a second channel.
     */
    public static NotificationChannel createDefaultNotificationChannel(Context context, String id, String name) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= 26) {
            channel = NotificationChannelFactory.create(id, name, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        return channel;
    }

    /**
     * This follows the same two-way build as createBigTextStyleNotification but without the
     * big-text style, and the title is set on both branches. A null icon skips setSmallIcon on API
     * 26+, while the pre-26 branch unboxes icon and therefore needs it non-null. The ring flag
     * only takes effect below API 26.
     */
    public static Notification createNotification(Context context,
                                                  String title,
                                                  String text,
                                                  Integer icon,
                                                  NotificationChannel channel,
                                                  boolean ring,
                                                  boolean autoCancel,
                                                  boolean ongoing,
                                                  PendingIntent intent,
                                                  List<NotificationActionHolder> actions) {
        Notification result;

        if (Build.VERSION.SDK_INT >= 26) {
            BuilderCompat.prepare();
        }

        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder builder = NotificationBuilderFactory.createBuilder(context, channel.getId())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(intent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);

            if (icon != null) {
                builder.setSmallIcon(icon);
            }

            if (actions != null) {
                for (NotificationActionHolder holder : actions) {
                    builder.addAction(new Notification.Action.Builder(holder.icon, holder.title, holder.actionIntent).build());
                }
            }

            result = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(intent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);

            if (ring) {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            if (actions != null) {
                for (NotificationActionHolder holder : actions) {
                    builder.addAction(new NotificationCompat.Action.Builder(holder.icon, holder.title, holder.actionIntent).build());
                }
            }

            result = builder.build();
        }

        return result;
    }

    /**
     * Builds the app's standard channel from the channelId, channelName and channelDescription
     * string resources at low importance, registers it, and returns null below API 26. The show
     * methods call this each time they receive a null channel, and each call targets the same
     * resource-defined id.
     */
    public static NotificationChannel createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= 26) {
            ChannelCompat.prepareChannel();
            channel = NotificationChannelFactory.create(context.getString(NotificationStrings.channelId), context.getString(NotificationStrings.channelName), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(NotificationStrings.channelDescription));
            manager.createNotificationChannel(channel);
        }

        return channel;
    }

    /**
     * The channel argument is kept when it is non-null or when running below API 26; otherwise
     * createNotificationChannel supplies one. For example, on API 30 with a null channel, the post
     * goes to the channel named by the channelId resource.
     */
    public static void showBigTextStyleNotification(Context context,
                                                    String title,
                                                    String text,
                                                    int icon,
                                                    int id,
                                                    NotificationChannel channel,
                                                    boolean ring,
                                                    boolean autoCancel,
                                                    boolean ongoing,
                                                    PendingIntent intent,
                                                    final List<NotificationActionHolder> actions) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id,
                createBigTextStyleNotification(context,
                        title,
                        text,
                        icon,
                        channel != null || Build.VERSION.SDK_INT < 26 ? channel : createNotificationChannel(context),
                        ring,
                        autoCancel,
                        ongoing,
                        intent,
                        actions));
    }

    /**
     * The int icon is boxed into createNotification's Integer parameter, so it is never null on
     * this path. The channel fallback works as in showBigTextStyleNotification.
     */
    public static void showNotification(Context context,
                                        String title,
                                        String text,
                                        int icon,
                                        int id,
                                        NotificationChannel channel,
                                        boolean ring,
                                        boolean autoCancel,
                                        boolean ongoing,
                                        PendingIntent intent,
                                        List<NotificationActionHolder> actions) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id,
                createNotification(context,
                        title,
                        text,
                        icon,
                        channel != null || Build.VERSION.SDK_INT < 26 ? channel : createNotificationChannel(context),
                        ring,
                        autoCancel,
                        ongoing,
                        intent,
                        actions));
    }

    /**
     * Prefixes the text with the current local time in 24-hour form, for example "14:05:09 Scan
     * done", then posts it with the info icon, auto-cancel on, not ongoing, and no tap intent or
     * actions. Locale.ENGLISH keeps the digits ASCII whatever the device language.
     */
    public static void showNotificationWithAccurateTime(Context context,
                                                        String title,
                                                        String text,
                                                        int id,
                                                        NotificationChannel channel,
                                                        boolean ring) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        showNotification(context,
                title,
                format.format(new Date()) + " " + text,
                android.R.drawable.ic_dialog_info,
                id,
                channel,
                ring,
                true,
                false,
                null,
                null);
    }

    /**
     * The id is the current time in milliseconds cast to int, which keeps its low 32 bits, so ids
     * wrap after about 49.7 days. Calls made in different milliseconds stack as separate
     * notifications, while two calls in the same millisecond share an id and the second replaces
     * the first. The ring and auto-cancel arguments passed are true.
     */
    public static void showUniqueNotification(Context context, String title, String text, NotificationChannel channel) {
        showNotification(context,
                title,
                text,
                android.R.drawable.ic_dialog_info,
                (int) System.currentTimeMillis(),
                channel,
                true,
                true,
                false,
                null,
                null);
    }

    /**
     * Holds the data for one action button, which the create methods read straight from its
     * private fields.
     */
    public static abstract class NotificationActionHolder {
        private int icon;
        private String title;
        private PendingIntent actionIntent;
    }
}
