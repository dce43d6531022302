/*
 * Runs the NAO SDK as a bound, sticky Android service and keeps process-wide static state about
 * it. startService binds through one static ServiceConnection. When the binding completes, the
 * LocalBinder yields the service object, which becomes the instance that getService returns, and
 * the shutdown and Bluetooth state receivers are registered. stopService undoes this by
 * unregistering the receivers, unbinding and clearing the static fields. Each onBind creates a
 * fresh NaoContext that providers reach through getService().getNaoContext(), while a separate
 * static partial wake lock is acquired and released on request.
 */
package com.telmeno.naosdk.managers;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BleSensorStateReceiver;
import com.telmeno.models.ShutdownReceiver;

import utils.ManifestChecker;
import permissions.PermissionChecker;

public abstract class NaoServiceManager extends Service {
    private static String logTag = NaoServiceManager.class.getCanonicalName();
    private static Context appContext;
    /**
     * Set only in onServiceConnected and cleared only in stopService.
     */
    private static NaoServiceManager instance = null;
    private static boolean connected = false;

    private static ShutdownReceiver shutdownReceiver;
    private static BleSensorStateReceiver bleStateReceiver;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.alwaysWarn(getClass().getName(), "onServiceConnected --> "
                    + name.getPackageName() + " : " + name.getShortClassName());
            // The cast works only when the service runs in the caller's process, because
            // LocalBinder is a plain Binder returned from onBind.
            instance = ((NaoServiceManager.LocalBinder) binder).getManager();
            connected = true;
            // A failure while registering receivers is swallowed, so the connection state set
            // above stays in place.
            try {
                onConnected(instance.getApplicationContext());
            } catch(Exception e) {
                // Ignore
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.alwaysWarn(getClass().getName(), "onServiceDisconnected --> "
                    + name.getPackageName() + " : " + name.getShortClassName());
            // instance is not cleared here, so getService keeps returning the disconnected service
            // until stopService runs.
            connected = false;
            try {
                onDisconnected(instance.getApplicationContext());
            } catch(Exception e) {
                // Ignore
            }
        }
    };

    static void onConnected(Context context) {
        registerReceivers(context);
    }

    static void onDisconnected(Context context) {
        unregisterReceivers(context);
    }

    /**
     * Each receiver is registered in its own try block, so a failure on the first still lets the
     * second register, and failures are only logged. Every call creates new receiver objects and
     * overwrites the static fields.
     */
    private static void registerReceivers(Context context) {
        // Register shutdown receiver
        try {
            IntentFilter filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
            shutdownReceiver = new ShutdownReceiver();
            // From API level 33 the overload taking an export flag is used, marking the receiver
            // exported so it accepts broadcasts sent from outside the app; older levels use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(shutdownReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(shutdownReceiver, filter);
            }
        } catch (Exception e) {
            Log.alwaysWarn(logTag, e.getMessage());
        }

        // Register ble state receiver
        try {
            IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            bleStateReceiver = new BleSensorStateReceiver();
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(bleStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(bleStateReceiver, filter);
            }
        } catch (Exception e) {
            Log.alwaysWarn(logTag, e.getMessage());
        }
    }

    /**
     * Exceptions are ignored, which covers receivers that were never registered or were already
     * removed, since both a lost connection and stopService call this.
     */
    private static void unregisterReceivers(Context context) {
        try {
            context.unregisterReceiver(shutdownReceiver);
        } catch (Exception e) {
            // Ignore.
        }

        try {
            context.unregisterReceiver(bleStateReceiver);
        } catch (Exception e) {
            // Ignore.
        }
    }

    protected final IBinder binder = new NaoServiceManager.LocalBinder();
    protected ContextWrapper contextWrapper;
    private NaoContext naoContext;

    // wake lock
    private static PowerManager.WakeLock wakeLock;

    /**
     * Acquire device to stay awake (Background mode)
     */
    public static void acquireWakeLock(Context ctx) {
        // Without the WAKE_LOCK permission and the declared geofencing service, the call only logs
        // and returns, leaving any existing lock untouched.
        if (!isWakeLockEnabledForBackground(ctx)) {
            Log.logDebugLine(appContext, "isWakeLockEnabledForBackground is FALSE");
            Log.writeToLog(logTag, "isWakeLockEnabledForBackground: false");
            return;
        }

        // The lock is created once and reused by every later acquire and release.
        if (wakeLock == null) {
            //lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NAOSDK:PARTIAL_WAKE_LOCK");
        }

        if (wakeLock != null) {
            // Wake locks are reference counted by default, so acquiring only when not held keeps
            // the count at one and a single releaseWakeLock call frees it. acquire has no timeout,
            // so the device stays awake until release.
            if (!wakeLock.isHeld()) {
                Log.writeToLog(logTag, "[WAKELOCK] acquireWakeLock");
                Log.logDebugLine(appContext, "acquireWakeLock");
                wakeLock.acquire();

                if (!wakeLock.isHeld()) {
                    Log.writeToLog(logTag, "Unable to hold wakeLock.");
                }
            }
        } else {
            Log.writeToLog(logTag, "wakeLock is null");
        }
    }

    /**
     * Get instance of running service
     *
     * @return the bound service, or null if not connected
     */
    public static NaoServiceManager getService() {
        return instance;
    }

    /**
     * Check if manifest has correct permissions for background mode.
     *
     * @param ctx context used for the checks
     * @return boolean if permissions are correct
     */
    public static boolean isWakeLockEnabledForBackground(Context ctx) {
        boolean hasPermission = PermissionChecker.hasPermission(ctx, Manifest.permission.WAKE_LOCK);

        // Check if service exists in manifest
        return hasPermission && ManifestChecker.isServiceDeclared(ctx, "com.telmeno.naosdk.controllers.AndroidGeofencingService");
    }

    /**
     * Release device to sleep. (Background mode)
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Log.writeToLog(logTag, "releaseWakeLock");
                Log.logDebugLine(appContext, "[WAKELOCK] releaseWakeLock");
                wakeLock.release();

                // Checked again after release so that a lock still held is reported in the log.
                if (wakeLock.isHeld()) {
                    Log.writeToLog(logTag, "Unable to release wakeLock.");
                }
            }
        }
    }

    /**
     * Start nao sdk and bind service.
     *
     * @param context context whose application context binds the service
     * @param aClass service class to bind
     */
    public static void startService(Context context, Class<?> aClass) {
        appContext = context.getApplicationContext();

        Intent intent = new Intent(context, aClass);
        // BIND_AUTO_CREATE creates the service if it is not running. Binding completes later, so
        // getService stays null until onServiceConnected runs.
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stop nao sdk and service.
     */
    public static void stopService() {
        // Does nothing until startService has run.
        if (appContext != null) {
            unregisterReceivers(appContext);
            // Android does not call onServiceDisconnected for a voluntary unbind, which is why
            // instance and connected are reset here directly. An IllegalArgumentException from
            // unbinding a connection that is not bound is only logged.
            try {
                // Unbind service
                appContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException ex) {
                Log.alwaysWarn(logTag, "can't unbind nao service : " + ex.toString());
            }
            instance = null;
            connected = false;
        }
    }

    /**
     * Get NAO SDK context.
     * @return NaoContext .
     */
    public NaoContext getNaoContext() {
        return naoContext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.alwaysWarn(getClass().getName(), "onBind service ............. ");
        // Each onBind replaces any earlier NaoContext with a new one. The service class name is
        // stored under the "[naosdk]service_name" preference key, as onStartCommand also does.
        naoContext = new NaoContext(this);
        PrefHelper.put(getApplicationContext(),
                "[naosdk]service_name", getClass().getName());
        return binder;
    }

    /**
     * Returning false tells Android not to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the service itself, which is a ContextWrapper, for code that needs a context from
        // it.
        contextWrapper = this;
        Log.alwaysWarn(getClass().getName(), "onCreate service ............. ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.alwaysWarn(getClass().getName(), "onStartCommand service ............. START_STICKY");
        PrefHelper.put(getApplicationContext(),
                "[naosdk]service_name", getClass().getName());
        // START_STICKY asks Android to recreate the service after killing it, passing a null
        // intent when none is pending.
        return START_STICKY;
    }

    /**
     * Provides clients access to service functions.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service object, which onServiceConnected stores as the static
         * instance.
         */
        public NaoServiceManager getManager() {
            return NaoServiceManager.this;
        }
    }
}
