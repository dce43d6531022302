/*
 * Reacts to Bluetooth adapter state broadcasts. It re-adds the background scan wake-up listener
 * when the adapter turns on and removes it while the adapter turns off, but only on API 26 and
 * above and only when the scan controller reports wake-up targets.
 */
package com.telmeno.models;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.BackgroundScanController;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Falls back to BluetoothAdapter.ERROR when the extra is absent; that value matches
        // neither case below, so nothing is done.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A new controller is built for each broadcast from the receiving context.
            BackgroundScanController scanController = new BackgroundScanController(context);
            Log.restricted(this.getClass().getSimpleName(), "Action: " + action + ", State: "+state + " >> listeners ? " + scanController.hasWakeUpTargets());
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    if (scanController.hasWakeUpTargets() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        scanController.addWakeUpListener(null);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (scanController.hasWakeUpTargets() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        scanController.removeWakeUpListener(null, true);
                    }
                    break;
            }
        }
    }
}
