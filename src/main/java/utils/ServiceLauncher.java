package utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service; a foreground start is used from Android O on when asked for.
 */
public class ServiceLauncher {

    public static void startService(Context context, Intent intent) {
        startService(context, intent, false);
    }

    public static void startService(Context context, Intent intent, boolean foreground) {
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
