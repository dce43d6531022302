/*
 * Holds one position fix together with its identifiers, heading, tags and validity flag, and
 * derives how old and how trustworthy the fix is. The age comes from parsing sourceId as a
 * millisecond timestamp, and getValidity turns that age into a FixValidity class. Negative
 * sentinel values mark cached fields that have not been set yet. The full constructor, the copy
 * constructor and updateFix each rebuild the GeoPoint from latitude, longitude and accuracy, so
 * point always matches those three fields after any of them runs.
 */
package app.beacon;

import com.telmeno.helpers.Log;

import java.util.HashSet;
import java.util.Set;

public class LocationFix2 {
    /**
     * Ages from 0 up to 19 seconds classify as VALID; 20 seconds or more classify as WARNING.
     */
    public static int maxAgeSeconds = 20;
    /**
     * Starting value of cachedAge; getValidity reports UNKNOWN for any age at or below this value,
     * so a fix whose sourceId never parsed stays UNKNOWN.
     */
    public static int unknownAgeSeconds = -1000;
    public static int minAccuracy = -100;
    public static int defaultFloor = -100;
    public static int noTimestamp = -1;
    private int floorId;
    private String levelId;
    private int buildingId;
    private String siteId;
    private String zoneId;
    private String mac;
    private String bssid;
    private int cachedAge;
    private String sourceId;
    private double latitude;
    private double longitude;
    private int accuracy;
    private double heading;
    private String[] tags;
    private Boolean validFlag;
    private String description;
    private String label;
    private GeoPoint point;
    private boolean ignored;
    private long startTime;
    private long endTime;
    private Set seenSet;
    private int cachedAccuracy;
    private int cachedFloor;
    private long cachedTimestamp;
    private int floor;

    /**
     * Computes whole seconds between now and the timestamp held in sourceId, and stores the result
     * in cachedAge so that a later parse failure returns the last good age instead.
     */
    public int getAgeSeconds() {
        String source =  this.getSourceId();
        try {
            if (!source.equalsIgnoreCase("null")){
                // For example, a sourceId of "1000000" read at 1005500 ms gives (1005500 -
                // 1000000) / 1000 = 5 seconds; a timestamp ahead of the clock gives a negative
                // age.
                this.cachedAge = (int) ((System.currentTimeMillis() - new Long(source)) / 1000);
            }
        }catch (NumberFormatException e){
            // cachedAge is left as it was, which is -1000 if no earlier parse succeeded.
            Log.alwaysError(this.getClass().getSimpleName(), "getAgeSeconds >> NumberFormatException for string: " +source);
        }
        catch (Exception e){
            // A null sourceId throws inside the try at equalsIgnoreCase and ends up here, again
            // leaving cachedAge unchanged.
            e.printStackTrace();
        }
        return this.cachedAge;
    }

    public LocationFix2(int building, int floor, String mac, String latitude, String bssid, String rssi, String macAddress, double longitude, double lng, int accuracy, String sourceId, double heading, String[] strings, boolean ignored, String label, String description, Boolean isValid, long startTime, long endTime, int apCount) {
        // The sentinel defaults are set first; sourceId and validFlag are overwritten a few lines
        // below by the arguments.
        this.sourceId = "null";
        this.validFlag = false;
        this.cachedAge = unknownAgeSeconds;
        this.cachedAccuracy = minAccuracy;
        this.cachedFloor = defaultFloor;
        this.cachedTimestamp = (long) noTimestamp;
        this.floorId = building;
        this.buildingId = floor;
        this.siteId = mac;
        this.zoneId = latitude;
        this.levelId = bssid;
        this.mac = rssi;
        // Colons are stripped, so "AA:BB:CC" is stored as "AABBCC"; macAddress must be non-null or
        // this line throws.
        this.bssid = macAddress.replace(":", "");
        this.latitude = longitude;
        this.longitude = lng;
        this.accuracy = accuracy;
        this.sourceId = sourceId;
        this.heading = heading;
        this.tags = strings;
        this.ignored = ignored;
        this.label = label;
        this.description = description;
        this.validFlag = isValid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.floor = apCount;
        this.seenSet = new HashSet();
        // Must run after latitude, longitude and accuracy are assigned, because GeoPoint is built
        // from those fields rather than from the arguments.
        this.point = new GeoPoint(this.latitude, this.longitude, this.accuracy);
    }

    /**
     * The cached age, accuracy, floor and timestamp are reset to their sentinels rather than
     * copied, so the copy recomputes its own age on first use.
     */
    public LocationFix2(LocationFix2 fix) {
        this.sourceId = "null";
        this.validFlag = false;
        this.cachedAge = unknownAgeSeconds;
        this.cachedAccuracy = minAccuracy;
        this.cachedFloor = defaultFloor;
        this.cachedTimestamp = (long) noTimestamp;
        this.copyFrom(fix);
    }

    /**
     * tags and seenSet are assigned by reference, so the source and this fix share the same array
     * and set. The cached fields are not touched, so copying into an existing fix keeps that fix's
     * cached values.
     */
    public void copyFrom(LocationFix2 fix) {
        this.floorId = fix.floorId;
        this.buildingId = fix.buildingId;
        this.siteId = fix.siteId;
        this.zoneId = fix.zoneId;
        this.levelId = fix.levelId;
        this.mac = fix.mac;
        this.bssid = fix.bssid;
        this.latitude = fix.latitude;
        this.longitude = fix.longitude;
        this.accuracy = fix.accuracy;
        this.sourceId = fix.sourceId;
        this.heading = fix.heading;
        this.tags = fix.tags;
        this.ignored = fix.ignored;
        this.label = fix.label;
        this.description = fix.description;
        this.validFlag = fix.validFlag;
        this.startTime = fix.startTime;
        this.endTime = fix.endTime;
        this.floor = fix.floor;
        this.seenSet = fix.seenSet;
        this.point = new GeoPoint(this.latitude, this.longitude, this.accuracy);
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Worked cases with a valid flag: age -3 gives FUTURE, age 5 gives VALID, age 25 gives
     * WARNING. An age of -1000 or less, or a false flag, gives UNKNOWN.
     */
    public FixValidity getValidity() {
        int age = this.getAgeSeconds();
        // validFlag is a Boolean that is negated here, so it must be non-null when this runs.
        if (!this.isValid() || age <= unknownAgeSeconds) {
            return FixValidity.UNKNOWN;
        } else if (age < 0) {
            return FixValidity.FUTURE;
        } else {
            return age < maxAgeSeconds ? FixValidity.VALID : FixValidity.WARNING;
        }
    }

    public int getBuilding() {
        return this.floorId;
    }

    public int getId() {
        return this.floorId;
    }

    /**
     * The trackable is present on site (is_present).
     */
    public boolean isActive() {
        return this.ignored;
    }

    public double getHeading() {
        return this.heading;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public String getBssid() {
        return this.bssid;
    }

    /**
     * Returns -100 until a cached floor or signal strength is set.
     */
    public int getFloor() {
        return this.cachedFloor;
    }

    public String getMac() {
        return this.siteId;
    }

    public GeoPoint getPoint() {
        return this.point;
    }

    public String getLabel() {
        return this.mac;
    }

    public Set getBeaconNames() {
        return this.seenSet;
    }

    public String[] getTags() {
        return this.tags;
    }

    public Boolean isValid() {
        return this.validFlag;
    }

    public Boolean hasLatitude() {
        // The comparison is exact, so a fix at latitude 0.0 reads as having no latitude.
        return this.latitude != 0;
    }

    /**
     * cachedAccuracy takes every value passed. For example, starting from -100, calling
     * setCachedFloor(2) and then setCachedFloor(1) leaves cachedFloor at 2 and cachedAccuracy at
     * 1.
     */
    public void setCachedFloor(int floor) {
        this.cachedAccuracy = floor;
        // Only raises cachedFloor; setSignalStrength sets it unconditionally.
        if (floor > this.cachedFloor) {
            this.cachedFloor = floor;
        }

    }

    public void setCachedTimestamp(long time) {
        this.cachedTimestamp = time;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSignalStrength(int floor) {
        this.cachedFloor = floor;
    }

    /**
     * Replaces the position, source, heading, tags, validity and seen set, and rebuilds point. The
     * identifiers, label, times and cached values are left as they were.
     */
    public void updateFix(double latitude, double longitude, int accuracy, String sourceId, double heading, boolean isValid, String[] tags, Set seenSet) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.sourceId = sourceId;
        this.heading = heading;
        this.tags = tags;
        this.validFlag = isValid;
        this.seenSet = seenSet;
        this.point = new GeoPoint(this.latitude, this.longitude, this.accuracy);
    }

    /**
     * These are the four results getValidity can return.
     */
    public static enum FixValidity {
        UNKNOWN,
        FUTURE,
        VALID,
        WARNING
    }
}
