/*
 * Listens for Bluetooth adapter state changes and, only when the adapter reaches STATE_ON, reaches
 * the running NAO service's context and asks its BLE sensor to reset its scan; in every other case
 * it does nothing.
 */
package com.telmeno.models;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.sensors.BleSensor;

/**
 * Restarts the running BLE sensor's scan when Bluetooth comes back on.
 */
public class BleSensorStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra defaults to -1 and, like TURNING_ON or OFF, ends the call.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_ON) {
            return;
        }
        NaoServiceManager service = NaoServiceManager.getService();
        // When the service or its context does not exist yet, there is no scan to restart.
        if (service != null && service.getNaoContext() != null) {
            BleSensor bleSensor = service.getNaoContext().getSensorsManager().getBleSensor();
            if (bleSensor != null) {
                bleSensor.resetScanOnly();
            }
        }
    }
}
