/*
 * Runs firmware updates from zip files on several BLE devices at once through the DFU library,
 * using a fixed pool of five DFU service classes so that each concurrent update gets its own
 * service class. A map from service class to a map of device address to the library's controller
 * records which classes are busy; a class is free again once its device entry is removed after
 * completion, abort or error. The progress listener forwards progress and final outcomes to the
 * client and releases the slot. setContext and setMelteRaClient must be called before
 * registerProgressListener, updateZipFirmware or any callback.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.fota.service.MelteRaClient;
import com.telmeno.naosdk.gatt.DfuService;
import com.telmeno.naosdk.gatt.DfuService1;
import com.telmeno.naosdk.gatt.DfuService2;
import com.telmeno.naosdk.gatt.DfuService3;
import com.telmeno.naosdk.gatt.DfuService4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuServiceManager {

    /**
     * Lazily created singleton; the static pool below is filled on the same first call.
     */
    private static DfuServiceManager instance;
    /**
     * Candidate service classes in preference order; the first free one is handed out.
     */
    private static final List serviceClasses = new ArrayList<>();

    private MelteRaClient confClient;
    private Context context;

    /**
     * Service class to a map of device MAC address to the DfuServiceController returned when that
     * update started; a class is present only while it has at least one device.
     */
    private final HashMap controllersByClass = new HashMap<>();

    /**
     * Copies the pool, drops every class that has an entry in controllersByClass and returns the
     * first class left, or null when all five are busy.
     */
    private synchronized Class getUnusedServiceClass() {
        List candidateClasses = new ArrayList<>(serviceClasses);
        Iterator controllerHashMapMap = controllersByClass.entrySet().iterator();

        // Stops early once the candidate list is empty, since no class can be free after that.
        while (controllerHashMapMap.hasNext() && !candidateClasses.isEmpty()) {
            Map.Entry<Class, HashMap<String, DfuServiceController>> entry = (Map.Entry)controllerHashMapMap.next();

            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "getUnusedServiceClass >> class is use: " + entry.getKey());
            candidateClasses.remove(entry.getKey());
        }

        if (!candidateClasses.isEmpty()) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "getUnusedServiceClass >> return: " + candidateClasses.get(0));
            return (Class)candidateClasses.get(0);
        } else {
            return null;
        }
    }

    /**
     * Not synchronized: first-time creation and filling of the pool assume no concurrent first
     * call.
     */
    public static DfuServiceManager getInstance() {
        if (instance == null) {
            instance = new DfuServiceManager();

            DfuServiceManager.serviceClasses.add(DfuService.class);
            DfuServiceManager.serviceClasses.add(DfuService1.class);
            DfuServiceManager.serviceClasses.add(DfuService2.class);
            DfuServiceManager.serviceClasses.add(DfuService3.class);
            DfuServiceManager.serviceClasses.add(DfuService4.class);
        }

        return instance;
    }

    /**
     * Finds every class map holding the address, optionally aborts that controller, removes the
     * entry and drops the class once its map is empty, which frees the class for
     * getUnusedServiceClass. Any exception is logged and not rethrown.
     */
    private synchronized void stopExecution(String deviceMacAddress, boolean abort) {
        try {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "stopExecution :" + deviceMacAddress + " - " + abort);

            for (Iterator<Map.Entry<Class, HashMap<String, DfuServiceController>>> entryIterator = controllersByClass.entrySet().iterator(); entryIterator.hasNext(); ) {
                Map.Entry<Class, HashMap<String, DfuServiceController>> classDfuServiceControllerHashMap = entryIterator.next();

                if (classDfuServiceControllerHashMap.getValue().containsKey(deviceMacAddress)) {
                    if (abort) {
                        try {
                            classDfuServiceControllerHashMap.getValue().get(deviceMacAddress).abort();
                        } catch (Exception e) {
                            Log.alwaysError("/*DBG_GATT_DFU*/ DfuServiceController", "stopExecution >> abortExecution - exp on device: " + deviceMacAddress
                                    + "\n" + e);
                        }
                    }

                    classDfuServiceControllerHashMap.getValue().remove(deviceMacAddress);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map.
                    if (classDfuServiceControllerHashMap.getValue().entrySet().isEmpty()) {
                        entryIterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "abortExecution >> " + e.getMessage());
        }
    }

    /**
     * Aborts the update and releases its slot at once; if the library then reports onDfuAborted,
     * that second stopExecution finds no entry and only the client is notified.
     */
    public void abortExecution(String deviceMacAddress) {
        stopExecution(deviceMacAddress, true);
    }

    /**
     * Completion, abort and error each release the device's slot first and then notify the client,
     * so a client reacting to the callback can start a new update on the freed class.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        // when connecting to device
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "onDeviceConnecting : " + deviceAddress);
        }

        // when disconnecting from device
        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "onDeviceDisconnecting : " + deviceAddress);
        }

        // when dfu process aborted successfully
        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.alwaysWarn("/*DBG_GATT_DFU*/ DfuServiceController", "onDfuAborted : " + deviceAddress);
            stopExecution(deviceAddress, false);
            confClient.onDfuError(deviceAddress);
        }

        // when dfu process successfully finished
        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.alwaysWarn("/*DBG_GATT_DFU*/ DfuServiceController", "onDfuCompleted : " + deviceAddress);
            stopExecution(deviceAddress, false);
            confClient.onDfuComplete(deviceAddress);
        }

        // when dfu process starting
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.alwaysWarn("/*DBG_GATT_DFU*/ DfuServiceController", "onDfuProcessStarting : " + deviceAddress);
        }

        // when ble starts in dfu mode
        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "onEnablingDfuMode : " + deviceAddress);
        }

        // when got error during dfu process
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.alwaysError("/*DBG_GATT_DFU*/ DfuServiceController", "onError : " + deviceAddress + " --> " + message);
            stopExecution(deviceAddress, false);
            confClient.onDfuError(deviceAddress);
        }

        // when firmware validating occur after dfu process
        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "onFirmwareValidating : " + deviceAddress);
        }

        // when progress changed, during dfu process
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "onProgressChanged : " + deviceAddress + "(" + percent + "%)");

            // Progress is forwarded with percent and part counters; speed values are only
            // received, not passed on.
            confClient.onDfuProgress(deviceAddress,
                    percent,
                    currentPart,
                    partsTotal
            );
        }
    };

    /**
     * Needs the context to be set first; without this registration no progress or result callback
     * reaches the client.
     */
    public void registerProgressListener() {
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
    }

    public void setMelteRaClient(MelteRaClient confClient) {
        this.confClient = confClient;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Synchronized with getUnusedServiceClass and stopExecution, so two concurrent calls cannot
     * claim the same free class.
     */
    public synchronized void updateZipFirmware(final String deviceMacAddress,
                                               final String deviceNameToUpdate,
                                               final String filePath) {
        Class serviceClassToUse = getUnusedServiceClass();

        if (serviceClassToUse != null) {
            Log.alwaysWarn("/*DBG_GATT_DFU*/ DfuServiceController", "updateZipFW - device: " + deviceMacAddress);

            // Resume is disabled and retries are 0, so a failed transfer ends in onError and not a
            // retry; packet receipt notifications are sent every 12 packets, and the zip is read
            // from filePath.
            final DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(deviceMacAddress)
                    .disableResume()
                    .setDeviceName(deviceNameToUpdate)
                    .setKeepBond(false)
                    .setForceDfu(true)
                    .setNumberOfRetries(0)
                    .setPrepareDataObjectDelay(400)
                    .setForeground(false)
                    .setDisableNotification(true)
                    .setPacketsReceiptNotificationsEnabled(true)
                    .setPacketsReceiptNotificationsValue(12)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setZip(null, filePath);

            // Stores the controller returned by start under the device address, creating the class
            // map when the class has none yet.
            if (this.controllersByClass.containsKey(serviceClassToUse)) {
                Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "updateZipFW - class: " + serviceClassToUse + ", with address: " + deviceMacAddress);
                ((HashMap) this.controllersByClass.get(serviceClassToUse)).put(deviceMacAddress, dfuServiceInitiator.start(this.context, serviceClassToUse));
            } else {
                Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "updateZipFW - class init: " + serviceClassToUse + ", with address: " + deviceMacAddress);

                HashMap<String, DfuServiceController> controllerMap = new HashMap<>();
                controllerMap.put(deviceMacAddress, dfuServiceInitiator.start(this.context, serviceClassToUse));
                this.controllersByClass.put(serviceClassToUse, controllerMap);
            }
        } else {
            // With all five classes busy the update is not queued; the client receives an error
            // for this device at once.
            Log.restricted("/*DBG_GATT_DFU*/ DfuServiceController", "updateZipFW - all classes are used");
            confClient.onDfuError(deviceMacAddress);
        }
    }
}
