/*
 * Represents one quality-control box: its time key, id, technology entry, beacon list, extra
 * items, beacon configuration and three flags. Every beacon passed in is sorted at construction
 * into the public sets of valid, error and activated record ids, and later updates go through the
 * same processItem. The box counts reported to the parent class are the sizes of those sets.
 * reset, also reached through commit, writes the box state as JSON to its report path whenever any
 * set is non-empty. Many methods are aliases that return the same fields under the names other
 * callers use.
 */
package app.beacon;

import app.meltera.ScanController;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.StoragePaths;

import com.telmeno.naosdk.fota.BeaconConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.BeaconEntry;

public class TrackingRecord extends QcController {

    private final BeaconEntry technology;
    private final String recordKey;
    private final long recordTime;
    private final long recordId;
    private final List extraItems;
    private final List items;
    private final BeaconConfiguration beaconConfig;
    private final boolean flagA;
    private final boolean flagB;
    private final boolean flagC;
    private final String siteName;
    private boolean cached;

    /**
     * These sets hold record ids, each of which can appear at most once. An id can end up in both
     * errorIds and validIds, because only the VALID case removes an id from errorIds.
     */
    public final Set validIds = new HashSet();
    public final Set errorIds = new HashSet();
    public final Set activeIds = new HashSet();

    public TrackingRecord(long recordTime, String recordKey, long recordId, BeaconEntry type, List extraItems, List items, BeaconConfiguration beaconConfig, String siteName, boolean flagA, boolean flagB, boolean flagC) {
        this.recordTime = recordTime;
        this.recordKey = recordKey;
        this.recordId = recordId;
        this.technology = type;
        this.extraItems = extraItems;
        this.items = items;
        this.beaconConfig = beaconConfig;
        this.siteName = siteName;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;

        // Every element of items must be a StatusRecord, or the cast throws; items must also be
        // non-null.
        for (Device item : (List<Device>) items) {
            this.addItem((StatusRecord)item);
        }

        // Marks the box as cached when its recordTime is already listed in
        // ScanController.completedBoxIds.
        if (ScanController.completedBoxIds.contains(getLastSeenTime())) {
            this.cached = true;
        }

    }

    @Override
    protected BeaconEntry getHashName() {
        return technology;
    }

    @Override
    public String getDeviceName() {
        return recordKey;
    }

    @Override
    public long getStartTime() {
        return recordId;
    }

    @Override
    public List getDevices() {
        return extraItems;
    }
 @Override
    public List getWhitelist() {
        return items;
    }

    @Override
    public int getMinRssi() {
        // This count and the two below are the sizes of validIds, activeIds and errorIds
        // respectively.
        return validIds.size();
    }

    @Override
    public int getDeviceCount(){
        return activeIds.size();
    }

    @Override
    public int getSlotCount(){
        return errorIds.size();
    }

    @Override
    public BeaconConfiguration getBeaconConfiguration() {
        return beaconConfig;
    }

    @Override
    public long getLastSeenTime() {
        return this.recordTime;
    }

    @Override
    public boolean isScanning(){
        // True only for a non-null, non-empty list of extra items; isConnected, by contrast, needs
        // items to be non-null.
        return this.extraItems != null && !this.extraItems.isEmpty();
    }

    @Override
    public boolean isConnected(){
        return !this.items.isEmpty();
    }

    @Override
    public boolean isDongleAttached(){
        return flagB;
    }

    @Override
    public boolean isListening(){
        return flagA;
    }

    @Override
    public boolean isEnabled(){
        // True when the recordId passed to the constructor was -1.
        return this.recordId == -1;
    }

    @Override
    public boolean isSampling(){
        return flagC;
    }

    @Override
    public boolean isTracked(Device record) {
        // Adds a record through the same path the constructor uses and returns whether the valid
        // or error set changed.
        return this.addItem((StatusRecord) record);
    }

    @Override
    public boolean updateDeviceFlag(Device device, boolean active) {
        // With active true this only updates activeIds and reports whether that set grew.
        return this.processItem((StatusRecord)device, active);
    }

    @Override
    public StatusRecord findDevice(long recordId) {
        // Linear search through items; the first record with a matching id wins, and null means
        // none matched.
        for (Device item : (List<Device>) items) {
            if (((StatusRecord)item).getRecordId() == recordId) {
                return ((StatusRecord)item);
            }
        }
        return null;
    }

    @Override
    public void onExpired(long now) {

    }

    public String toKey(){
        return StoragePaths.qcReportPath(this);
    }

    // The registry and the report parser name the same values in their own words: the box id,
    // the beacons, the hardware entry, the report file and the three id sets.
    public long getRecordId() {
        // This returns the recordTime value; the recordId constructor argument is what
        // getStartTime returns.
        return getLastSeenTime();
    }

    public List<StatusRecord> getItems() {
        return items;
    }

    public List<StatusRecord> getBeacons() {
        return items;
    }

    public StatusRecord getDeviceById(long recordId) {
        return findDevice(recordId);
    }

    public StatusRecord getBeacon(long recordId) {
        return findDevice(recordId);
    }

    public BeaconEntry getTechnology() {
        return technology;
    }

    public String getCodePath() {
        return toKey();
    }

    public void commit() {
        // Committing is the same as reset, which writes the report file.
        reset();
    }

    // A box holds beacons (a leaf, reported and indexed) or sub-boxes (walked); the boxes
    // without a parent are the ones whose labels are scanned.
    public boolean hasActiveIds() {
        return isConnected();
    }

    public boolean hasErrorIds() {
        return isScanning();
    }

    public List getFlaggedIds() {
        return getDevices();
    }

    public boolean isTagged() {
        return isEnabled();
    }

    public boolean addItem(StatusRecord record) {
        return this.processItem(record, false);
    }

    /**
     * Example: an activated VALID record with id 7 puts 7 in activeIds and validIds and returns
     * true; passing the same record again returns false.
     */
    public boolean processItem(StatusRecord record, boolean forceUpdate) {
        boolean added = false;
        if (record.isActivated()) {
            added = this.activeIds.add(record.getRecordId());
        }
        // In this mode status is ignored and only the activeIds change is reported.
        if (forceUpdate) {
            return added;
        } else {
            switch (record.getStatus()) {
                case VALID:
                    // A new valid id is added and also cleared from errorIds; an id that is
                    // already valid changes nothing.
                    if (!this.validIds.contains(record.getRecordId())) {
                        this.validIds.add(record.getRecordId());
                        this.errorIds.remove(record.getRecordId());
                        return true;
                    }

                    return false;
                case ERROR:
                    // An ERROR status adds the id to errorIds but leaves validIds as it is.
                    if (!this.errorIds.contains(record.getRecordId())) {
                        this.errorIds.add(record.getRecordId());
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
    }

    @Override
    public void reset() {
        try {
            if (this.errorIds.isEmpty() && this.validIds.isEmpty() && this.activeIds.isEmpty()) {
                return;
            }

            // Any failure while serialising or writing is logged, and an empty
            // JSON string is not written.
            String json = JsonHelper.beaconBoxStateToJson(this);
            if (!json.isEmpty()) {
                FileUtils.writeFile(json, this.toKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
