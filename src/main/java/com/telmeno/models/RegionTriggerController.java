/*
 * Decides when a monitored area should fire enter or exit while holding no state itself. Beacon
 * states, timestamps, trigger flags, the scan interval and counts all live in the wrapped Host.
 * registerBeaconEnter moves beacons to state 1 and markExpiredBeacons moves them to state 2, and
 * the two shouldTrigger checks read those states. Each firing sets its own flag and clears the
 * other, so enter cannot fire again until an exit clears its flag.
 */
package com.telmeno.models;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Set;

public class RegionTriggerController {

    private final Host host;
    private final String tag = this.getClass().getSimpleName();

    private boolean isEnterTriggered(){ return host.isEnterTriggered(); }

    private void setEnterTriggered(boolean enterTriggered){host.setEnterTriggered(enterTriggered);}

    private void setExitTriggered(boolean exitTriggered){host.setExitTriggered(exitTriggered);}

    public void refreshBeacons(){
        host.clearStaleBeacons();
    }

    public int getSeenCount(){
        return host.getSeenCount();
    }

    public boolean isInsideRegion(){
        return host.isInsideRegion();
    }

    public boolean registerBeaconEnter(String mac, Long timestamp) {
        host.setBeaconState(mac, 1);
        host.setBeaconTimestamp(mac, timestamp);
        return shouldTriggerEnter();
    }

    public void setScanInterval(int scanInterval) { host.setScanInterval(scanInterval); }

    public void setSeenCount(int seenCount) { host.setSeenCount(seenCount); }

    /**
     * Fires only when the enter flag is clear and the host reports exactly one region in state 1.
     * Zero regions or several regions in that state do not fire.
     */
    public boolean shouldTriggerEnter() {
        if (!isEnterTriggered()) {
            Set beaconRegions = host.getRegionsByState(1);
            if (beaconRegions.size() == 1) {
                Log.restricted(tag, "shouldTriggEnterMonitoringRegion >> trigg Enter AREA");
                setEnterTriggered(true);
                setExitTriggered(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs no beacon in state 1, at least one in state 2, and the host not inside the region.
     * Within this class only markExpiredBeacons sets state 2, so it must run first for this check
     * to fire.
     */
    public boolean shouldTriggerExit() {
        HashMap beaconStates = host.getBeaconStates();

        // state 1 is enter, state 2 is exit
        if (!beaconStates.containsValue(1) &&
                beaconStates.containsValue(2) &&
                !isInsideRegion()) {
            Log.restricted(tag, "shouldTriggExitMonitoringRegion >> trigg Exit AREA");
            setExitTriggered(true);
            setEnterTriggered(false);
            return true;
        }
        return false;
    }

    /**
     * Sets the exit flags without checking beacon states, then asks the host to clear stale
     * beacons.
     */
    public void triggerExitRegion() {
        Log.alwaysWarn(tag, ">> triggExitRegion");
        setExitTriggered(true);
        setEnterTriggered(false);
        refreshBeacons();
    }

    public boolean markExpiredBeacons() {
        int scanInterval = host.getScanInterval();
        if(scanInterval == -1) {
            // no interval set, use the default
            scanInterval = 180;
        }

        long currentTime = System.currentTimeMillis();
        // The interval is passed as the first bound and the current time as the second, and every
        // returned mac is marked state 2.
        Set<String> expiredBeacons = host.getBeaconsSeenBetween(scanInterval, currentTime);
        for (String mac : expiredBeacons) {
            host.setBeaconState(mac, 2);
        }
        return expiredBeacons.size() > 0;
    }


    public RegionTriggerController(Host host) {
        this.host = host;
    }

    public interface Host {
        boolean isEnterTriggered();
        Set getRegionsByState(int state);
        void setEnterTriggered(boolean value);
        void setExitTriggered(boolean value);
        void setBeaconState(String mac, int state);
        void setBeaconTimestamp(String mac, long timestamp);
        HashMap getBeaconStates();
        void clearStaleBeacons();
        int getScanInterval();
        int getSeenCount();
        void setSeenCount(int value);
        void setScanInterval(int interval);
        boolean isInsideRegion();
        Set getBeaconsSeenBetween(long minAgeMs, long maxAgeMs);
    }

}
