/*
 * Reads and toggles the device's Bluetooth and Wi-Fi radios and network state through Android
 * system services. Each toggle switches the radio, polls until it reaches the target state or a
 * time limit passes, and reports the state read at the end. All four toggles lock the
 * ConnectivityHelper class monitor, the Bluetooth ones as static synchronized methods and the
 * Wi-Fi ones through a synchronized block, so only one runs at a time. ConnectivityHelperImpl
 * adapts these helpers to IConnectivityHelper around an application context.
 */
package com.telmeno.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telmeno.naosdk.api.IConnectivityHelper;

import java.lang.reflect.Method;

public class ConnectivityHelper {
    private static final String TAG = "ConnectivityHelper";

    /**
     * Goes through the application context; the adapter is null on devices without Bluetooth,
     * which callers check.
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only STATE_ON counts; a radio still turning on reports false.
     */
    private static boolean isBleEnabled(Context context) {
        BluetoothAdapter bluetooth = getBluetoothAdapter(context);
        return bluetooth != null && bluetooth.getState() == BluetoothAdapter.STATE_ON;

    }

    /**
     * Uses the single active network, so a device on both Wi-Fi and mobile data reports only the
     * one the system made active.
     */
    private static boolean isMobileDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Reports whether the radio is on, not whether it is connected; isWifiConnected() covers the
     * latter.
     */
    private static boolean isWifiEnabled2(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Calls the non-public getWifiApState by reflection and counts the hotspot as active when the
     * state modulo 10 is 3, e.g. 13 gives 3 and true, while 11 gives 1 and false. Any failure,
     * such as the method being absent, is logged and yields false.
     */
    public static boolean isHotSpotActive(Context ctx) {
        boolean isApActive = false;
        WifiManager wifimanager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            int actualState = (Integer) method.invoke(wifimanager, (Object[]) null);
            if (3 == actualState % 10) {
                isApActive = true;
            }
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "isHotSpotActive >> error: " + e.getMessage());
        }
        return isApActive;
    }

    /**
     * Non-static inner class, so creating it needs an enclosing ConnectivityHelper instance.
     */
    public class ConnectivityHelperImpl extends IConnectivityHelper {

        private Context context;

        public ConnectivityHelperImpl(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public boolean isOnline() {
            return ConnectivityHelper.isOnline(context);
        }

        @Override
        public boolean isBleON() {
            return ConnectivityHelper.isBleEnabled(context);
        }

        @Override
        public boolean isWifiON() {
            return ConnectivityHelper.isWifiEnabled2(context);
        }

        /**
         * Both Bluetooth switches here return false without acting on the adapter; the static
         * turnBleON and turnBleOFF are not called from this class.
         */
        @Override
        public boolean turnBleON() {
            return false;
        }

        @Override
        public boolean turnBleOff() {
            return false;
        }

        @Override
        public boolean turnWiFiON() {
            return turnWifiON(context);
        }

        @Override
        public boolean turnWifiOFF() {
            return ConnectivityHelper.turnWifiOFF(context);
        }

        public boolean isMobileConnected() {
            return ConnectivityHelper.isMobileDataConnected(context);
        }

        public boolean isWifiConnected() {
            return ConnectivityHelper.isWifiConnected(context);
        }

    }

    /**
     * Counts any network type, and also a connection still being set up.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Returns true when Bluetooth ends off or already was off. Returns false when the adapter is
     * missing, the wait times out or an exception is thrown.
     */
    public static synchronized boolean turnBleOFF(Context context) {

        try {

            Log.logDebugLine(context, TAG + "turnBleOFF");

            BluetoothAdapter bluetooth = getBluetoothAdapter(context);

            // verifies BT adapter
            if (bluetooth == null) {
                Log.alwaysError(TAG, "Cannot get Bluetooth adapter");
                Log.logDebugLine(context, TAG + "turnBleOFF >> Cannot get Bluetooth adapter");
                return false;
            }

            // disables Bluetooth, if enabled or being enabled
            if (bluetooth.getState() == BluetoothAdapter.STATE_ON || bluetooth.getState() == BluetoothAdapter.STATE_TURNING_ON) {

                Log.alwaysWarn(TAG, "bluetooth.disable()");
                bluetooth.disable();

                // Waits for the bluetooth hardware to get disabled
                Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get stopped...");
                int timeToWait = 0;
                // Polls every 200 ms while the counter is at most 3000, so up to 16 sleeps, about
                // 3.2 s. An interrupted sleep skips the increment, so that pass doesn't count
                // toward the limit.
                while (bluetooth.getState() != BluetoothAdapter.STATE_OFF && (timeToWait <= 3000)) {
                    try {
                        Thread.sleep(200);
                        timeToWait += 200;
                        Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get stopped...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Successfully stopped Bluetooth hardware ?
                if (bluetooth.getState() == BluetoothAdapter.STATE_OFF) {

                    Log.alwaysWarn(TAG, "Bluetooth hardware stopped !");
                    Log.logDebugLine(context, TAG + "turnBleOFF >> Bluetooth hardware stopped!");
                    return true;

                } else {

                    Log.alwaysWarn(TAG, "Failed to stop bluetooth hardware !");
                    Log.logDebugLine(context, TAG + "turnBleOFF >> Failed to stop bluetooth hardware!");

                    return false;
                }

            } else {

                Log.logDebugLine(context, TAG + "turnBleOFF >> Bluetooth hardware already stopped!");
                Log.alwaysWarn(TAG, "Bluetooth hardware already stopped !");
                return true;
            }

        } catch (Exception ex) {

            Log.alwaysError(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Mirrors turnBleOFF: already on or turning on returns true without waiting. Otherwise it
     * enables the radio and waits for STATE_ON with the same 200 ms loop of about 3.2 s.
     */
    public static synchronized boolean turnBleON(Context context) {

        Log.logDebugLine(context, TAG + "turnBleON");

        try {

            BluetoothAdapter bluetooth = getBluetoothAdapter(context);

            if (bluetooth == null) {
                Log.logDebugLine(context, TAG + "turnBleON >> Cannot get Bluetooth adapter");
                Log.alwaysError(TAG, "Cannot get Bluetooth adapter");
                return false;
            }

            if (bluetooth.getState() != BluetoothAdapter.STATE_ON && bluetooth.getState() != BluetoothAdapter.STATE_TURNING_ON) {

                Log.alwaysWarn(TAG, "bluetooth.enable()");

                bluetooth.enable();

                // waits for the BT hardware to be enabled
                Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get started...");
                int timeToWait = 0;
                while (bluetooth.getState() != BluetoothAdapter.STATE_ON && (timeToWait <= 3000)) {
                    try {
                        Thread.sleep(200);
                        timeToWait += 200;
                        Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get started...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Successfully started Bluetooth hardware ?
                if (bluetooth.getState() == BluetoothAdapter.STATE_ON) {

                    Log.alwaysWarn(TAG, "Bluetooth hardware started !");
                    Log.logDebugLine(context, TAG + "turnBleON >> Bluetooth hardware started !");

                    return true;

                } else {

                    Log.logDebugLine(context, TAG + "turnBleON >> Failed to start bluetooth hardware !");
                    Log.alwaysWarn(TAG, "Failed to start bluetooth hardware !");

                    return false;

                }
            } else {
                Log.logDebugLine(context, TAG + "turnBleON >> Bluetooth hardware already started !");
                Log.alwaysWarn(TAG, "Bluetooth hardware already started !");
                return true;
            }

        } catch (Exception ex) {

            Log.alwaysError(TAG, ex.getMessage());
            return false;

        }
    }

    public static boolean turnWifiOFF(Context context) {
        boolean IS_WIFI_TURNED_ON = false;
        // Uses the same monitor as the synchronized Bluetooth toggles, so Wi-Fi and Bluetooth
        // switches never overlap.
        synchronized (ConnectivityHelper.class) {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager == null) {
                Log.alwaysError(TAG, "Cannot get WiFi manager");
                return false;
            }
            wifiManager.setWifiEnabled(false);

            // Checks up to 40 times with 250 ms sleeps, about 10 s, and stops early once the radio
            // reports disabled; an interrupted sleep still uses up an iteration.
            for (int i = 0; i < 40; i++) {
                if (wifiManager.isWifiEnabled()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // Success is judged by this final read, so a radio still on after the loop yields
            // false.
            IS_WIFI_TURNED_ON = wifiManager.isWifiEnabled();
        }
        return !IS_WIFI_TURNED_ON;
    }

    /**
     * Mirrors turnWifiOFF: it requests enable, polls up to 40 times at 250 ms and returns the
     * final isWifiEnabled() reading; a missing WifiManager gives false.
     */
    public static boolean turnWifiON(Context context) {
        boolean IS_WIFI_TURNED_ON = false;
        synchronized (ConnectivityHelper.class) {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager == null) {
                Log.alwaysError(TAG, "Cannot get WiFi manager");
                return false;
            }
            wifiManager.setWifiEnabled(true);
            for (int i = 0; i < 40; i++) {
                if (!wifiManager.isWifiEnabled()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            IS_WIFI_TURNED_ON = wifiManager.isWifiEnabled();
        }
        return IS_WIFI_TURNED_ON ? true : false;
    }
}
