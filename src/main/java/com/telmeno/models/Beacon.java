/*
 * Keeps a process-wide registry of beacons and tracks, per beacon, whether it is currently seen
 * and how close it is. Every constructed beacon adds itself to the static list. A beacon counts as
 * seen while it holds a ProximityTracker, which enterIfNecessary creates and exitIfNecessary or
 * resetProximity drop. range stamps the last-seen time and feeds RSSI to the tracker, and
 * exitIfNecessary compares that time against a configured timeout. sort orders the shared list so
 * seen beacons come first, strongest signal first.
 */
package com.telmeno.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Beacon implements Comparable<Beacon> {

    /**
     * Shared by all instances and by the static helpers; both constructors append to it, and
     * nothing in this class removes entries.
     */
    public static List<Beacon> list = new ArrayList<>();
    public static Beacon current = null;

    public static List<Beacon> seen = new ArrayList<>();
    private int id = 0;
    private String label = null;
    private int babid = 0;
    private String name = null;
    private String macAddress = null;
    private String serviceUUID = null;
    private ProximityTracker ranger = null;
    private Date lastSeendDate;

    public Beacon(int _babid) {
        // getTempId runs before this beacon joins the list, so the new id is taken only from
        // beacons already registered.
        id = Beacon.getTempId();
        babid = _babid;
        Beacon.list.add(this);
    }
    public Beacon(int _id, String _serviceUUID, int _babid, String _macAddress, String _name, String _label) {
        id = _id;
        serviceUUID = _serviceUUID;
        babid = _babid;
        macAddress = _macAddress;
        name = _name;
        label = _label;
        Beacon.list.add(this);
    }

    @Override
    public int compareTo(Beacon b) {
        // Unseen beacons sort after seen ones. Two seen beacons are ordered by descending RSSI,
        // e.g. -60 against -75 gives -75 - (-60) = -15, so the -60 beacon comes first.
        if (!this.isSeen() && !b.isSeen()) {
            return 0;
        } else {
            if (!this.isSeen() && b.isSeen()) {
                return 1;
            }
            if (this.isSeen() && !b.isSeen()) {
                return -1;
            }
            if (this.isSeen() && b.isSeen()) {
                return b.ranger.getRssi() - this.ranger.getRssi();
            }
        }

        return 0;
    }

    public static void addAllBeaconToARegion(NAORegion r) {
        for (Beacon b : Beacon.list) {
            // The created link is not kept by this method.
            BeaconRegionLink br = new BeaconRegionLink(b, r);
        }
    }

    public static Beacon findById(int pId) {
        for (Beacon b : Beacon.list) {
            if (b.id == pId) {
                return b;
            }
        }
        return null;
    }

    public static int getTempId() {
        int maxId = 0;
        for (Beacon b : Beacon.list) {
            if (Math.abs(b.getId()) > maxId) {
                maxId = Math.abs(b.getId());
            }
        }
        // Returns a negative id one beyond the largest absolute id in list, e.g. ids 3 and -2 give
        // -4; an empty list gives -1.
        return -maxId - 1;
    }

    public static void sort() {
        Collections.sort(Beacon.list);
    }

    public boolean enterIfNecessary() {
        boolean ret = false;

        if (!this.isSeen()) {
            // A fresh tracker starts proximity measurement anew, and true is returned only on this
            // unseen-to-seen transition.
            this.ranger = new ProximityTracker(this);
            ret = true;
        }

        return ret;
    }

    public boolean exitIfNecessary() {
        boolean ret = false;
        if (this.isSeen()) {
            long diffInMs = (new Date()).getTime() - lastSeendDate.getTime();
            // Integer division truncates, so 2900 ms counts as 2 s, and exit needs strictly more
            // seconds than the configured limit.
            long diffInS = (long) (diffInMs / 1000);
            long logTime = ConfigParams.getInstance().getInt("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S");
            if (diffInS > logTime) {
                this.ranger = null;
                ret = true;
            }
        }
        return ret;
    }

    public int getBabid() {
        return babid;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Date getLastSeenDate() {
        return lastSeendDate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return this.name;
    }

    public ProximityTracker getRanger() {
        return this.ranger;
    }

    public String getServiceUUID() {
        return this.serviceUUID;
    }

    public boolean hasChangedProximity() {
        return this.isSeen() && this.ranger.isSteady();
    }

    public boolean isSeen() {
        return this.ranger != null;
    }

    public String label() {
        return this.label + "[" + this.babid + "]";
    }

    public void range(int dbm) {
        // The timestamp is refreshed even for an unseen beacon, but RSSI only reaches a tracker
        // that exists.
        this.lastSeendDate = new Date();
        if (this.isSeen()) {
            this.ranger.updateRssi(dbm);
        }
    }

    public List<NAORegion> regions() {
        return BeaconRegionLink.getRegionsOfBeacon(this);
    }

    public void resetProximity() {
        this.ranger = null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.label + " (" + this.babid + ")";
    }

    public ranging.Proximity getProximity() {
        if (this.ranger == null) {
            return ranging.Proximity.NRProximityUnknown;
        } else {
            return this.ranger.getProximity();
        }
    }

}
