/*
 * Holds a no-op static hook that NotificationHelper calls before creating its standard channel.
 */
package com.telmeno.helpers.UI;

public abstract class ChannelCompat {
    // Intentionally empty.
    public static void prepareChannel() {
    }
}
