/*
 * Holds a no-op static hook that NotificationHelper calls before building API 26+ notifications.
 */
package com.telmeno.helpers.UI;

public abstract class BuilderCompat {
    // Intentionally empty.
    public static void prepare() {
    }
}
