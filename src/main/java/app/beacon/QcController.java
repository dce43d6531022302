/*
 * Base for device quality-check controllers: subclasses report state such as listening, dongle and
 * hash name, and this class runs the validation steps. For tags and dongles, checkDeviceUpdate
 * compares an expected name with the beacon's local name. For listeners, a device passes through
 * two timed stages held in concurrent sets that share one timestamp map. A valid hashed local name
 * puts it in the delayed set, and after 70 seconds a frame with iBeacon data moves it to the
 * SSID-check set. checkSsidSeen validates it when a matching Wi-Fi name appears, and 120 seconds
 * without one fails it.
 */
package app.beacon;

import app.meltera.TimeoutScheduler;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import util.BeaconEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class QcController implements TimeoutScheduler.ExpiryListener {

    public enum SamplingState {
        SAMPLING, NOT_SAMPLING;

        public static SamplingState stateOf(QcController controller) {
            return controller.isSampling() ? SAMPLING : NOT_SAMPLING;
        }

        public static boolean isSamplingState(SamplingState state) {
            return state == SAMPLING;
        }
    }

    public enum DeviceRole {
        UNKNOWN, TAG, DONGLE, LISTENER;

        /**
         * Listening takes precedence over an attached dongle, and roleOf never returns UNKNOWN.
         */
        public static DeviceRole roleOf(QcController controller) {
            if (controller.isListening()) {
                return LISTENER;
            } else if (controller.isDongleAttached()) {
                return DONGLE;
            } else {
                return TAG;
            }
        }
    }

    public abstract void reset();
    public abstract boolean updateDeviceFlag(Device device, boolean tracked);
    public abstract boolean isTracked(Device device);
    public abstract boolean isScanning();
    public abstract boolean isListening();
    public abstract boolean isDongleAttached();
    public abstract boolean isSampling();
    public abstract boolean isEnabled();
    public abstract boolean isConnected();
    public abstract long getStartTime();
    public abstract int getMinRssi();
    public abstract int getDeviceCount();
    public abstract int getSlotCount();
    public abstract long getLastSeenTime();
    public abstract BeaconConfiguration getBeaconConfiguration();

    protected abstract BeaconEntry getHashName();

    public abstract Device findDevice(long deviceId);
    public abstract List<Device> getWhitelist();
    public abstract List<Long> getDevices();

    public abstract String getDeviceName();

    /**
     * Holds the start time in milliseconds of each device's current stage, keyed by device id;
     * both stages write here, so entering a stage replaces the earlier time.
     */
    private final Map timestamps = new ConcurrentHashMap();
    private final Set delayedDevices = ConcurrentHashMap.newKeySet();
    private final Set ssidCheckDevices = ConcurrentHashMap.newKeySet();

    public void addForSsidCheck(long currentDevice) {
        long now = System.currentTimeMillis();
        timestamps.put(currentDevice, now);
        ssidCheckDevices.add(currentDevice);
    }

    public void addDelayedDevice(long currentDevice) {
        long now = System.currentTimeMillis();
        timestamps.put(currentDevice, now);
        delayedDevices.add(currentDevice);
    }

    /**
     * Drops every pending stage, so each device starts over at the hash check on its next frame.
     */
    public void clearAll(){
        delayedDevices.clear();
        ssidCheckDevices.clear();
        timestamps.clear();
    }

    /**
     * Valid only when the local name splits on "-" into exactly two parts, the first equals the
     * second element of getHashName, and the second parses as hexadecimal above zero. Example:
     * with hash "ab12", "ab12-1F" parses to 31 and passes, and "ab12-0" fails. "ab12-zz" throws
     * NumberFormatException, which is logged, and fails. "ab12-1-2" has three parts and fails.
     */
    public boolean isHashValid(LoggerBeaconData loggerBeaconData){
        String hashNameFromCloud = (String)getHashName().second;
        String manufaturerName = loggerBeaconData.getLocalname();
        Log.restricted(getClass().getSimpleName(),
                "QC Controller DBG - hashNameFromCloud : "+hashNameFromCloud +"   --  manufaturerName : "+manufaturerName);
        if (manufaturerName != null && manufaturerName.contains("-")) {
            String[] part = manufaturerName.split("\\-");
            Log.restricted(this.getClass().getSimpleName(),
                    "QC Controller DBG - parts : " + part.length);
            if(part.length == 2) {
                String hash = part[0];
                String dataHex = part[1];
                if(hash.equals(hashNameFromCloud)) {
                    try {
                        int dataInt = Integer.parseInt(dataHex, 16);
                        Log.restricted(this.getClass().getSimpleName(),
                                "QC Controller DBG - Hash OK, number (hex): " + dataHex + ", parsed: " + dataInt);
                        return dataInt > 0;
                    } catch (NumberFormatException nfe) {
                        Log.alwaysWarn(this.getClass().getSimpleName(),
                                "QC Controller - Invalid hex number in frame: " + dataHex+" error: "+ nfe);
                        return false;
                    }
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    public void checkDeviceUpdate(Device device, LoggerBeaconData loggerBeaconData) {

        // A device that is already valid is not examined again.
        if (device.getStatus() == Device.TagStatus.VALID) return;

        switch (DeviceRole.roleOf(this)) {
            case DONGLE:
            case TAG: {
                // Example: address "AA:BB:CC" gives "NAOAABBCC+" followed by the hash name.
                String expectedSSID = "NAO" + device.getAddress().replace(":", "") + "+" + getHashName().second;
                device.verifyName(expectedSSID, loggerBeaconData.getLocalname());
                break;
            }

            case LISTENER: {
                String reason = null;
                if (delayedDevices.contains(device.getId())) {
                    Long startTime = (Long) timestamps.get(device.getId());
                    long now = System.currentTimeMillis();
                    // Wait 70 seconds before processing a delayed device
                    if (startTime != null && (now - startTime < 70 * 1000)) {
                        Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 1] Delay : Waiting for 1 minute to pass for device " + device.getId());
                    } else {
                        delayedDevices.remove(device.getId());
                        timestamps.remove(device.getId());
                        Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 2] Delay Processing delayed update for device "+ device.getId());
                        Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 3] isReadyToCheck >> iBeacon: " + loggerBeaconData.getIbeacon());
                        // Either branch's break leaves the switch, so the frame that ends the
                        // delay is not checked again below; an empty iBeacon value fails the
                        // device at once.
                        if(!loggerBeaconData.getIbeacon().isEmpty()) {
                            if (!ssidCheckDevices.contains(device.getId())) {
                                Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 3A] addDeviceForSsidCheck "+device.getId());
                                addForSsidCheck(device.getId());
                            }
                            break;
                        }else{
                            reason = "No iBeacon received";
                            Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 3B] addDeviceForSsidCheck "+device.getId());
                            device.setValidation(false, reason);
                            break;
                        }
                    }
                }

                // A device in neither stage enters the delay only if its local name is present and
                // passes isHashValid. A missing or empty name leaves it untouched, and a bad hash
                // fails it.
                if ((!delayedDevices.contains(device.getId()) && !ssidCheckDevices.contains(device.getId()))) {
                    Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 0] NOT ReadyToCheck >> iBeacon: "+loggerBeaconData.getIbeacon());
                    if(loggerBeaconData.getLocalname() != null && !loggerBeaconData.getLocalname().isEmpty()) {
                        if (isHashValid(loggerBeaconData)) {
                            addDelayedDevice(device.getId());
                        }else{
                            reason = "Wrong manufaturer data";
                        }
                    }
                }else{
                    if(ssidCheckDevices.contains(device.getId())) {
                        Long startTime = (Long) timestamps.get(device.getId());
                        long now2 = System.currentTimeMillis();
                        // Wait 2 minute to check if we see our ssid
                        if (!(startTime != null && (now2 - startTime < 120 * 1000))) {
                            ssidCheckDevices.remove(device.getId());
                            timestamps.remove(device.getId());
                            reason = "Timeout - SSID not seen";
                            Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 5] Delay Processing delayed update for device "+device.getId());
                        }else{
                            Log.restricted(getClass().getSimpleName(), "QC Controller DBG  - [STEP 4] Delay : Waiting for 1 minute to ckeck ssid for device " + device.getId());
                        }
                    }
                }
                // A failed device is left in neither stage.
                if (reason != null) {
                    device.setValidation(false, reason);
                }
                break;
            }
        }

    }

    /**
     * Only devices in the SSID stage are checked; the first Wi-Fi name containing "GW-" plus the
     * device serial validates the device and ends its stage.
     */
    public void checkSsidSeen(Device device, List wifiList) {
        if (device.getStatus() == Device.TagStatus.VALID) return;

        if(ssidCheckDevices.contains(device.getId())) {
            for(String wifi : (List<String>)wifiList){
                if(wifi.contains("GW-"+device.getSerial())){
                    device.setValidation(true, "");
                    ssidCheckDevices.remove(device.getId());
                    timestamps.remove(device.getId());
                    break;
                }
            }
        }
    }

}
