/*
 * Keeps the app-side state of one beacon during a site install: its identifiers (mac, adv id text,
 * original and current BeaconId, babid, deviceId), its raw telemetry JSON, a SensorStatus, many
 * workflow flags and the actions a user can run on it. The telemetry readers parse the stored JSON
 * again on every call and fall back to a fixed default when it is empty or unreadable.
 * needsAdvIdSync compares the original and current ids, and that result decides which actions
 * getActions offers and whether buildResetConfiguration writes id attributes. The configuration
 * builders assemble BeaconAttribute lists into BeaconConfiguration objects keyed by deviceId for
 * the SDK. applyAdvIdParameters folds incoming parameters into the current id and sets the dirty
 * flag, and a long tail of alias methods reads or writes the same few fields under other names.
 */
package app.beacon;

import android.text.format.DateUtils;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.fota.AttributeCategory;
import com.telmeno.naosdk.fota.AttributeType;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconAttribute;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.IMelteRaService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.meltera.BluespotController;
import app.meltera.SiteHolder;
import app.beacon.ui2.FilterFragment;
import app.beacon.SdkConfig;
import app.json.AttributeCodec;

/**
 * Instances are mutable: both constructors set only babid and position, and every other field
 * starts at the default written beside it until a setter or one of the aliases below changes it.
 */
public class BeaconDevice {
    /**
     * An empty mac means no mac is known; getMacMajor and getMacMinor return null for it, and isH4
     * and isSupportedDevice pass it to BluespotController.isH4Mac.
     */
    protected String mac = "";
    /**
     * toBeacon only writes this value to the log; the Beacon it builds gets mac instead.
     */
    protected String connectableMac = "";
    protected String alias = "";
    /**
     * Raw telemetry JSON. The empty string means none, and getBatteryCount, getBatteryHealth,
     * hasNoBattery and isTelemetryActive then return their defaults; applyAdvIdParameters empties
     * it again.
     */
    protected String telemetry = "";
    protected String deviceName = "";
    /**
     * Text form of the advertising id. hasAdvId gates most actions, and setAdvId(BeaconId) keeps
     * it in step with currentId, while withAdvId changes only this text.
     */
    protected String advId = "";
    /**
     * These three flags set the role: BeaconType.typeOf checks dongleOnly first, then
     * batteryLocked, and otherwise answers BEACON.
     */
    protected boolean connected = false;
    protected boolean batteryLocked = false;
    protected boolean dongleOnly = false;
    protected String label="";
    protected boolean fromScan = false;
    protected boolean secure = false;
    /**
     * May be null. setCurrentId overwrites it with the numeric form of a non-null id, and toBeacon
     * sends 0 when it is null.
     */
    protected Long babid;
    protected String actionName="";
    /**
     * Set to false by the Replace, Replace battery, Reset and Sync handlers before they hand
     * control to the controller.
     */
    protected boolean hidden;
    /**
     * Default vendor name, returned by getVendorName and getProvider until setVendorName,
     * setProvider or setSource replaces it.
     */
    protected String vendorName="Pole Star";

    /**
     * Raw list of tag strings. addTag keeps duplicates out, but setTags and copyFrom swap in
     * another list object, so after copyFrom both devices hold the same list and a change to one
     * shows in the other.
     */
    private List tags=new ArrayList();
    /**
     * getSeenDevices hands out this live list, so callers that change the result change this
     * field.
     */
    private List extraTags = new ArrayList();
    /**
     * setComment turns null into "", so getComment does not return null once a comment has been
     * set.
     */
    private String notes ="";
    /**
     * Set by setSensorStatus for a healthy beacon that is not connected; isBatteryStale reads it
     * only when the health is UNKNOWN.
     */
    protected boolean checkedRecently;
    private long lastCheck=-1;
    /**
     * Set by markVerificationPending, and cleared by every setUnverified call whatever its
     * argument.
     */
    protected boolean verificationPending;
    protected boolean uploaded;

    /**
     * isSupportedDevice compares this with SUPPORTED_MODELS by String.equals, so case and
     * whitespace must match exactly.
     */
    private String model="";

    /**
     * Arrays.asList returns a fixed-size list, so adding a model means editing this line rather
     * than calling add at runtime.
     */
    public static final List SUPPORTED_MODELS = Arrays.asList("bs653-s-a");
    /**
     * Kept in step with the "unverified" tag by setUnverified, and read back through isOffline.
     */
    private boolean unverified;
    // The install workflow's own states, and the values the pack and the cloud keep for a beacon.
    private boolean locked;
    private boolean unlocking;
    private boolean relocating;
    private boolean editing;
    private boolean emulating;
    private boolean highlighted;
    private boolean busy;
    private boolean finished;
    private boolean deleted;
    private boolean added;
    /**
     * Starts at -1 and changes only through setNumber.
     */
    private int number = -1;
    /**
     * Written by setBeaconId(int); the setBeaconId(BeaconId) overload writes currentId instead,
     * and no getter here reads this field.
     */
    private int beaconNumber;
    /**
     * refreshLabel copies this into label when it is non-empty.
     */
    private String storedLabel = "";
    private String photoPath;
    /**
     * Static, so it is shared by every instance and written only by recordLabel.
     */
    private static String lastLabel;
    protected GeoPoint position;
    protected boolean scanned;
    /**
     * originalId and currentId are compared by their getValue() text in needsAdvIdSync; with
     * originalId null no sync is ever reported.
     */
    protected BeaconId originalId;
    protected BeaconId currentId;
    /**
     * Set by applyAdvIdParameters when something changed, by markRefreshRequired and by save; the
     * isModified, isChanged and hasPendingChanges aliases all read it.
     */
    protected boolean dirty;
    protected boolean selected;
    protected boolean paired;
    /**
     * markRefreshRequired sets it, and copyFrom checks it on the source to decide whether to copy
     * the battery date.
     */
    protected boolean resetPending;
    protected boolean configured;
    protected boolean sensing;
    protected String serialNumber;
    protected long timestamp;
    protected boolean encryptionEnabled;
    /**
     * May be null. isBatteryStale returns false for null, and copyFrom and markRefreshRequired
     * create an empty SensorStatus before writing a battery date.
     */
    protected SensorStatus sensorStatus;
    protected int signal;
    protected long syncTime;
    protected int channel;
    protected NamedHandler action;
    /**
     * The key passed into every BeaconConfiguration and every Beacon built here; getId,
     * getNumericId and getKey all return it.
     */
    protected int deviceId;
    /**
     * Remembers the last state recorded for each beacon id over all applyStates calls; ids missing
     * from a later call keep their old state.
     */
    private final Map missionStates = new HashMap();
    /**
     * Rebuilt from scratch by each applyStates call, and returned live by getChangedBeacons.
     */
    private final List changedBeacons = new ArrayList();

    /**
     * Parses the telemetry JSON on every call. It returns -1 for empty telemetry, unparsable text,
     * or a missing or non-integer slot field; otherwise it decodes the bit field, so a value of 3
     * gives 2.
     */
    public int getBatteryCount(){
        if(this.telemetry.isEmpty()){
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(this.telemetry);
            int slots = jsonObject.getInt("occuped_batterie_slots");
            return decodeBatterySlots(slots);
        } catch(JSONException e){
            e.printStackTrace();
            return -1;
        }

    }

    // counts the occupied battery slots encoded in the two lowest bits
    public static int decodeBatterySlots(int value) {
        final int HAS_BAT_0 = 1; // bit 0
        final int HAS_BAT_1 = 1 << 1; // bit 1
        // Only the two lowest bits count. For 3, (3&1)=1 and (3&2)/2=1 give 2; for 2 the result is
        // 0+1=1; for 6 the result is 1, because bit 2 is masked away.
        return ((value & HAS_BAT_0) + ((value & HAS_BAT_1) / 2));
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns UNKNOWN for empty telemetry or when either voltage field is missing. Otherwise it
     * returns CRITICAL when voltage_delta_max is above 0.1 and voltage_min is not exactly 3.5, and
     * HEALTHY in every other case: a delta of 0.2 with a minimum of 3.2 gives CRITICAL, while a
     * delta of 0.05 gives HEALTHY.
     */
    public SensorStatus.HealthLevel getBatteryHealth(){
        if(this.telemetry.isEmpty()){
            return SensorStatus.HealthLevel.UNKNOWN;
        }
        SensorStatus.HealthLevel batteryHealth = SensorStatus.HealthLevel.UNKNOWN;
        try {
            JSONObject jsonObject = new JSONObject(this.telemetry);
            double batExpirationWarn = jsonObject.getDouble("voltage_delta_max");
            double batExpiration = jsonObject.getDouble("voltage_min");
            double batNormal = jsonObject.getDouble("voltage_min");
            if (batExpirationWarn > 0.1 && batExpiration != 3.5) {
                batteryHealth = SensorStatus.HealthLevel.CRITICAL;
            } else {
                batteryHealth = SensorStatus.HealthLevel.HEALTHY;
            }
        } catch (JSONException e) {
            // The raw telemetry goes to the restricted log, and the UNKNOWN set before the try is
            // returned.
            Log.restricted(getClass().getSimpleName(), "getTelemetryBatteriesStatus error >> " + this.telemetry);
        }
        return batteryHealth;
    }

    /**
     * Returns true only when the slot field parses as exactly 0, so false covers both a fitted
     * battery and telemetry that is empty or unreadable.
     */
    public boolean hasNoBattery() {
        if(this.telemetry.isEmpty()){
            return false;
        }
        try {
            return new JSONObject(this.telemetry).getInt("occuped_batterie_slots") == 0;
        } catch(JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the status field equals 1; empty or unreadable telemetry gives false.
     */
    public boolean isTelemetryActive() {
        if(this.telemetry.isEmpty()){
            return false;
        }
        try {
            return new JSONObject(this.telemetry).getInt("status") == 1;
        } catch(JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public boolean hasOriginalId() {
        return originalId!=null;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean hasTags() {
        return !getTags().isEmpty();
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Returns false when there is no status or no sequence date. CRITICAL or DEAD is stale once
     * the sequence date falls outside the current month and year; UNKNOWN is stale unless
     * checkedRecently is set or the timestamp falls today; any other health level is never stale.
     */
    public boolean isBatteryStale() {
        if(this.sensorStatus ==null || this.sensorStatus.getSequence() ==null){
            return false;
        }
        Calendar today = Calendar.getInstance();
        Calendar lastUpdate = Calendar.getInstance();
        today.setTime(new Date());
        lastUpdate.setTime(this.sensorStatus.getSequence());
        // Both month and year must match, so an update from the same month of last year counts as
        // another month and makes a CRITICAL battery stale.
        boolean sameMonth = today.get(Calendar.MONTH) == lastUpdate.get(Calendar.MONTH) && today.get(Calendar.YEAR) == lastUpdate.get(Calendar.YEAR);
        SensorStatus.HealthLevel batterHealth = this.sensorStatus.getHealth();
        if(batterHealth == SensorStatus.HealthLevel.CRITICAL || batterHealth == SensorStatus.HealthLevel.DEAD){
            return !sameMonth;
        }
        if(batterHealth ==SensorStatus.HealthLevel.UNKNOWN){
            // DateUtils.isToday reads the timestamp as epoch milliseconds in the device's time
            // zone.
            return !this.checkedRecently && !DateUtils.isToday(getTimestamp());
        }
        return false;
    }

    /**
     * typeOf never returns UNKNOWN. A device that is both dongle-only and battery-locked is a
     * DONGLE, and a device with none of the three flags still counts as a BEACON, connected or
     * not.
     */
    public enum BeaconType {
        UNKNOWN,
        BEACON,
        DONGLE,
        LISTENER;

        public static BeaconType typeOf(BeaconDevice device) {
            if(device.isDongleOnly()){
                return DONGLE;
            }
            if(device.isBatteryLocked()){
                return LISTENER;
            }
            if(device.isConnected()){
                return BEACON;
            }
            return BEACON;
        }
    }

    /**
     * Returns this so calls can be chained; it leaves currentId and babid as they were.
     */
    public BeaconDevice withAdvId(String advId){
        this.advId = advId;
        return this;
    }



    public BeaconDevice(Long babid, double lat, double lon, double elevation) {
        this(babid, new GeoPoint(lat,lon,elevation));
    }

    /**
     * advId, mac and telemetry start as empty strings and currentId and originalId as null, so
     * until they are set the actions list holds only Add photo and Remove.
     */
    public BeaconDevice(Long babid, GeoPoint pos) {
        this.babid = babid;
        this.position = pos;
    }

    public GeoPoint getPosition() {
        return position;
    }

    /**
     * A null id leaves babid as it was, so reverting to a null originalId keeps the babid of the
     * previous id.
     */
    public void setCurrentId(BeaconId currentId) {
        this.currentId = currentId;
        if(this.currentId !=null ){
            this.babid = currentId.toNumericId();
        }
    }

    /**
     * Returns true only when an original id exists and the current id is missing or has different
     * value text. For example, an original "A" with a current "B" needs a sync, and no original id
     * means false whatever the current id is.
     */
    public boolean needsAdvIdSync(){
        if(hasOriginalId()){
            if(currentId ==null){
                return true;
            }else {
                if(!getOriginalId().getValue().equals(getCurrentId().getValue())){
                    return true;
                }
            }
        }
        return false;
    }

    public void setOriginalId(BeaconId originalId) {
        this.originalId = originalId;
    }

    public String getVendorName(){
        return vendorName;
    }

    /**
     * contains uses equals, so repeated calls such as setUnverified(true) store a tag only once.
     */
    public void addTag(String tag){
        if(!this.tags.contains(tag)){
            this.tags.add(tag);
        }
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    public void setFromScan(boolean fromScan) {
        this.fromScan = fromScan;
    }

    public String getTelemetry() {
        return telemetry;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setTelemetry(String telemetry) {
        this.telemetry = telemetry;
    }

    /**
     * A null or empty label counts as no label; isAssigned and isValid use this answer.
     */
    public boolean hasLabel() {
        return (!(this.label == null || this.label.isEmpty()));
    }

    public String getLabel() {
        return label;
    }

    public boolean hasAdvId() {
        return this.advId != null && !this.advId.isEmpty();
    }

    /**
     * Replace and battery replacement need an adv id, and battery replacement is left out for
     * dongle-only and battery-locked devices. Photo and remove are always offered. Sync also needs
     * a non-empty adv id. Reset depends on the global FilterFragment.hiddenFeaturesEnabled flag and on a
     * connection or dongle.
     */
    public List getActions() {
        // List order follows the adds below. For example, a connected beacon with an adv id whose
        // ids differ, with hidden features off, gets Replace, Replace battery, Add photo, Remove
        // and Sync.
        List actions = new ArrayList<>();
        if (hasAdvId()) {
            actions.add(new ReplaceAction());
            if (!dongleOnly && !batteryLocked) {
                actions.add(new ReplaceBatteryAction());
            }
        }
        actions.add(new AddPhotoAction());
        actions.add(new RemoveAction());
        if (needsAdvIdSync() && !getAdvId().isEmpty()) {
            actions.add(new SyncAdvIdAction());
        }
        if (FilterFragment.hiddenFeaturesEnabled && hasAdvId() && isConnectedOrDongle()) {
            actions.add(new ResetAction());
        }
        return actions;
    }

    /**
     * One UINT8 parameter whose value is the byte form of "1", made by the SDK's
     * getValueAsByteArray; the configuration's title carries the adv id text for identification.
     */
    public BeaconConfiguration buildInstallConfiguration() {
        final BeaconAttribute attr = new BeaconAttribute(
                "DA",
                "00000000-0000-0000-0000-000000000000",
                AttributeType.UINT8,
                IMelteRaService.getValueAsByteArray(AttributeType.UINT8, String.valueOf(1)),
                AttributeCategory.PARAMETER);
        ArrayList<BeaconAttribute> attrs = new ArrayList<>();
        attrs.add(attr);
        return new BeaconConfiguration(this.deviceId, "Install DA: " + this.advId,-1, attrs);
    }

    /**
     * Nothing is built locally: the configuration is looked up on the current site from SiteHolder
     * by the name of the DONGLE_DEFAULT constant.
     */
    public BeaconConfiguration getDongleDefaultConfiguration(){
        BeaconConfiguration dongleConfig = SiteHolder.getInstance().getCurrentSite().getBeaconConfiguration(SdkConfig.ConfigType.DONGLE_DEFAULT.name());
        return dongleConfig;
    }

    /**
     * Eight COMMAND attributes, all with empty values: the seven counter and sensor resets come
     * first and the reboot is appended last.
     */
    public BeaconConfiguration buildMaintenanceConfiguration() {
        ArrayList<BeaconAttribute> attrs = new ArrayList<>();

        BeaconAttribute resetBatteryCount = new BeaconAttribute("Reset batery count","aaaaaaaa-bbbb-cccc-ffff-000000000009", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetConsumedmAh = new BeaconAttribute("Reset consumed mAh","aaaaaaaa-bbbb-cccc-ffff-00000000000a", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetBootCount = new BeaconAttribute("Reset boot count","aaaaaaaa-bbbb-cccc-ffff-00000000000b", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetConnectionCount = new BeaconAttribute("Reset connection count","aaaaaaaa-bbbb-cccc-ffff-00000000000c", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetHijackCount = new BeaconAttribute("Reset hijack count","aaaaaaaa-bbbb-cccc-ffff-00000000000d", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetSystemTemp = new BeaconAttribute("Reset system temp","aaaaaaaa-bbbb-cccc-ffff-00000000000e", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        BeaconAttribute resetSystemVoltage = new BeaconAttribute("Reset system voltage","aaaaaaaa-bbbb-cccc-ffff-00000000000f", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);



        BeaconAttribute reboot = new BeaconAttribute("Reboot","42533131-322D-4D2D-412D-505354001003", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);

        attrs.add(resetBatteryCount);
        attrs.add(resetConsumedmAh);
        attrs.add(resetBootCount);
        attrs.add(resetConnectionCount);
        attrs.add(resetHijackCount);
        attrs.add(resetSystemTemp);
        attrs.add(resetSystemVoltage);
        attrs.add(reboot);

        return new BeaconConfiguration(this.deviceId, "maintenance reset: " + this.advId,-1, attrs);

    }
    /**
     * Factory reset comes first and the delayed reboot last. In between go the encryption
     * attributes when credentials are given, or else the id attributes when an id sync is needed,
     * so credentials win when both apply; that gives six attributes in either case, or two
     * otherwise.
     */
    public BeaconConfiguration buildResetConfiguration(SdkConfig.Credentials credentials) {
        final BeaconAttribute resetAttr = new BeaconAttribute("Factory reset","aaaaaaaa-bbbb-cccc-ffff-000000000001", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        ArrayList<BeaconAttribute> attrs = new ArrayList<>();
        attrs.add(resetAttr);
        if(credentials!=null){
            attrs.addAll(buildEncryptionAttributes(credentials));
        } else if(needsAdvIdSync()){
            attrs.addAll(buildIdAttributes());
        }
        final BeaconAttribute rebootAttr = new BeaconAttribute("Delayed Reboot","42533131-322D-4D2D-412D-505354001005", AttributeType.UINT8, new byte[]{}, AttributeCategory.COMMAND);
        attrs.add(rebootAttr);
        return new BeaconConfiguration(this.deviceId, "install reset: " + this.advId,-1, attrs);
    }

    /**
     * Only the four encryption attributes: unlike the reset configuration there is no factory
     * reset and no reboot around them.
     */
    public BeaconConfiguration buildEncryptionConfiguration(SdkConfig.Credentials credentials) {
        return new BeaconConfiguration(this.deviceId, "encryption: " + this.advId,-1, buildEncryptionAttributes(credentials));
    }

    /**
     * Writes the original id rather than the current one, so the beacon is set back to originalId,
     * which must not be null. The adv format byte is 1 for a default id and 0 otherwise, followed
     * by the UUID string and the major and minor as UINT16.
     */
    private ArrayList<BeaconAttribute> buildIdAttributes() {
        ArrayList<BeaconAttribute> attrs = new ArrayList<>();
        final BeaconAttribute advConfAttr;
        if (originalId.isDefaultId()) {
            advConfAttr = new BeaconAttribute(
                    "adv format",
                    "42533131-322D-4D2D-412D-505354001700",
                    AttributeType.UINT8,
                    new byte[]{1},
                    AttributeCategory.PARAMETER);
        } else {
            advConfAttr = new BeaconAttribute(
                    "adv format",
                    "42533131-322D-4D2D-412D-505354001700",
                    AttributeType.UINT8,
                    new byte[]{0},
                    AttributeCategory.PARAMETER);
        }
        final BeaconAttribute uuidAttr = new BeaconAttribute(
                "UUID",
                "42533131-322D-4D2D-412D-505354001401",
                AttributeType.STRING128,
                AttributeCodec.encodeString(originalId.getUuid()),
                AttributeCategory.PARAMETER);
        final BeaconAttribute majorAttr = new BeaconAttribute(
                "Major",
                "42533131-322D-4D2D-412D-505354001402",
                AttributeType.UINT16,
                AttributeCodec.encodeInt(originalId.getMajor()),
                AttributeCategory.PARAMETER);
        final BeaconAttribute minorAttr = new BeaconAttribute(
                "Minor",
                "42533131-322D-4D2D-412D-505354001403",
                AttributeType.UINT16,
                AttributeCodec.encodeInt(originalId.getMinor()),
                AttributeCategory.PARAMETER);
        attrs.add(advConfAttr);
        attrs.add(uuidAttr);
        attrs.add(majorAttr);
        attrs.add(minorAttr);
        return attrs;
    }

    private ArrayList<BeaconAttribute> buildEncryptionAttributes(SdkConfig.Credentials credentials) {
        // credentials must not be null. The adv format byte is 2 here, and the password goes under
        // the same attribute path that buildIdAttributes uses for the UUID.
        ArrayList<BeaconAttribute> attrs = new ArrayList<>();
        final BeaconAttribute advConfAttr;
        //enable uuid encryption
        advConfAttr = new BeaconAttribute(
                    "Adv format",
                    "42533131-322D-4D2D-412D-505354001700",
                    AttributeType.UINT8,
                    new byte[]{2},
                    AttributeCategory.PARAMETER);
        //set username
        final BeaconAttribute userNameAttr = new BeaconAttribute(
                "Encryption key",
                "aaaaaaaa-bbbb-cccc-dddd-000000000001",
                AttributeType.STRING128,
                AttributeCodec.encodeString(credentials.getUsername()),
                AttributeCategory.PARAMETER);
        //set expiry rotation time
        final BeaconAttribute expiryRotationAttr = new BeaconAttribute(
                "Ciphering rotation period hour",
                "aaaaaaaa-bbbb-cccc-dddd-000000000002",
                AttributeType.UINT8,
                AttributeCodec.encodeInt(credentials.getExpiry()),
                AttributeCategory.PARAMETER);
        //set password directly under original uuid path
        final BeaconAttribute passwordAttr = new BeaconAttribute(
                "UUID for encrypted beacon",
                "42533131-322D-4D2D-412D-505354001401",
                AttributeType.STRING128,
                AttributeCodec.encodeString(credentials.getPassword()),
                AttributeCategory.PARAMETER);
        attrs.add(advConfAttr);
        attrs.add(userNameAttr);
        attrs.add(expiryRotationAttr);
        attrs.add(passwordAttr);
        return attrs;
    }

    public String getMac() {
        return mac;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public BeaconDevice setLabel(String label) {
        this.label = label;
        return this;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BeaconId getCurrentId() {
        return currentId;
    }

    public BeaconId getOriginalId() {
        return originalId;
    }

    /**
     * Returns "ALE" when MacAddress.isAleDevice accepts the mac, and the empty string otherwise.
     */
    public static String vendorCodeOf(String mac) {
        return MacAddress.isAleDevice(mac)? "ALE":"";
    }

    public String getAdvId() {
        return advId;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setDongleOnly(boolean dongleOnly) {
        this.dongleOnly = dongleOnly;
    }

    public void setBatteryLocked(boolean batteryLocked) {
        this.batteryLocked = batteryLocked;
    }

    public int getDeviceId() {
        return deviceId;
    }
    public boolean isDongleOnly() {
        return dongleOnly;
    }

    public boolean isBatteryLocked() {
        return batteryLocked;
    }

    /**
     * Reset is offered only when this is true.
     */
    public boolean isConnectedOrDongle(){
        return this.connected || this.dongleOnly;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    /**
     * Strips the colons and reads hex characters 4 to 7. For "AA:BB:CC:DD:EE:FF" that is "CCDD",
     * which gives 52445; an empty mac, a mac that is too short or one that is not hex gives null.
     */
    public Integer getMacMajor() {
        try {
            if(!mac.isEmpty()){
                String clean = this.mac.replace(":","");
                String macMajor = clean.substring(4,8);
                return Integer.valueOf(macMajor,16);
            }
        } catch(Exception e){
        }
        return null;
    }

    /**
     * Reads from hex character 8 to the end, so a 12-digit mac "AA:BB:CC:DD:EE:FF" gives "EEFF",
     * which is 61183; a longer string yields more digits, and text that is too short or not hex
     * gives null.
     */
    public Integer getMacMinor() {
        try {
            if(!mac.isEmpty()){
                String clean = this.mac.replace(":","");
                String macMinor = clean.substring(8);
                return Integer.valueOf(macMinor,16);
            }
        } catch(Exception e){
        }
        return null;
    }


    public Beacon toBeacon() {
        return toBeacon(false);
    }

    public Long getBabid() {

        if(babid!=null){
            return babid;
        }else{
            return null;
        }

    }

    /**
     * connectable only appears in the log line. A null babid makes the range check throw on
     * unboxing, so the catch leaves 0; a value outside the int range is logged and still passed on
     * unchanged as a long.
     */
    public Beacon toBeacon(Boolean connectable) {
        long babid = 0;
        try {
            if (this.babid < Integer.MIN_VALUE || this.babid > Integer.MAX_VALUE) {
                NAOServicesConfig.getNaoContextOrThrow()
                        .writeToLog("Bluespot", "::toBeacon" + this.babid + " cannot be cast to int without changing its value.");
            }
            if (this.babid != null) {
                babid = this.babid;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.restricted(getClass().getSimpleName(),"[INSTALL] babid from toBeacon() id : " + deviceId + " - " + advId +" - babid : " + babid + " - useConnectableMac ? " + connectable + " - mac: " + mac + " - connectableMac: " + connectableMac);
        return new Beacon(deviceId, mac, babid, advId, signal);
    }


    public boolean isFromScan() {
        return fromScan;
    }

    public boolean isSecure() {
        return secure;
    }

    public SensorStatus getSensorStatus() {
        return sensorStatus;
    }

    /**
     * Clears the pending-verification flag on every call and keeps the "unverified" tag in step
     * with the flag; List.remove takes out only the first matching entry.
     */
    public void setUnverified(boolean unverified) {
        this.verificationPending=false;
        this.unverified = unverified;
        if(unverified){
            addTag("unverified");
        } else {
            getTags().remove("unverified");
        }
    }

    /**
     * Handles each entry by key. ADVID_FULL replaces the id. A part key edits that part of a
     * three-part current id, or is stored until all three arrive when no such id existed at the
     * start. SECURE_MODE and unknown keys always count as changes. Returns whether anything
     * changed and sets dirty in that case; a bad value or parse error stops processing and returns
     * the result so far without setting dirty.
     */
    public boolean applyAdvIdParameters(HashMap params) {
        boolean changed = false;
        try {
            // Captured once, so whether the part keys are stored or applied depends on the id at
            // entry, even if ADVID_FULL replaces it during the loop.
            BeaconId current = getCurrentId();
            Iterator iterator = params.entrySet().iterator();
            String minor = "";
            String major = "";
            String uuid = "";
            changed = false;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Runs for each entry, so any non-empty params empty the telemetry, and the
                // telemetry readers return their empty-case defaults until it is set again.
                setTelemetry("");
                String key = (String) entry.getKey();
                switch (key) {
                    case "ADVID_FULL":
                        // Unlike the part keys, a full id does not set changed, so it alone leaves
                        // dirty untouched.
                        setCurrentId(new BeaconId((String) entry.getValue()));
                        break;
                    case "ADVID_MINOR": {
                        if (current == null || current.getParts().length != 3) {
                            minor = (String) entry.getValue();
                            break;
                        }
                        String[] parts = getCurrentId().getParts();
                        // Only a differing value counts, so an ADVID_MINOR of "2" on the id
                        // (u,1,2) rebuilds the same id and leaves changed false.
                        if (!Objects.equals(parts[2], entry.getValue())) {
                            changed = true;
                        }
                        parts[2] = (String) entry.getValue();
                        setCurrentId(new BeaconId(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                        break;
                    }
                    case "ADVID_MAJOR": {
                        if (current == null || current.getParts().length != 3) {
                            major = (String) entry.getValue();
                            break;
                        }
                        String[] parts = getCurrentId().getParts();
                        if (!Objects.equals(parts[1], entry.getValue())) {
                            changed = true;
                        }
                        parts[1] = (String) entry.getValue();
                        setCurrentId(new BeaconId(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                        break;
                    }
                    case "ADVID_UUID": {
                        if (current == null || current.getParts().length != 3) {
                            uuid = (String) entry.getValue();
                            break;
                        }
                        String[] parts = getCurrentId().getParts();
                        if (!Objects.equals(parts[0], entry.getValue())) {
                            changed = true;
                        }
                        parts[0] = (String) entry.getValue();
                        setCurrentId(new BeaconId(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                        break;
                    }
                    case "SECURE_MODE":
                        // Only the text "true" sets secure; nothing here clears it, yet the key
                        // counts as a change either way.
                        if (Objects.equals(entry.getValue(), "true")) {
                            setSecure(true);
                        }
                        changed = true;
                        break;
                    default:
                        changed = true;
                        break;
                }
            }
            // parts received separately while no complete current id was known
            if (!minor.isEmpty() && !major.isEmpty() && !uuid.isEmpty()) {
                setCurrentId(new BeaconId(uuid, Integer.parseInt(major), Integer.parseInt(minor)));
                changed = true;
            }
            if (changed) {
                setDirty(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return changed;
    }

    /**
     * Copies position, adv id, current id, babid, alias and tags, nothing else. setBabid runs
     * after setCurrentId, so the result is exactly the source's babid, even null. When the source
     * has a reset pending, its sequence date becomes this device's battery date.
     */
    public void copyFrom(BeaconDevice beaconDevice) {
        this.position = beaconDevice.getPosition();
        this.advId = beaconDevice.getAdvId();
        setCurrentId(beaconDevice.getCurrentId());
        this.setBabid(beaconDevice.getBabid());
        this.alias = beaconDevice.getAlias();
        this.tags = beaconDevice.getTags();
        if(beaconDevice.isResetPending()){
            if (this.getSensorStatus() == null) {
                this.sensorStatus = new SensorStatus();
            }
            if (beaconDevice.getSensorStatus() != null && beaconDevice.getSensorStatus().getSequence() != null) {
                this.getSensorStatus().setBatteryDate(beaconDevice.getSensorStatus().getSequence());
            }
        }
    }

    public List getTags() {
        return tags;
    }

    public void setCheckedRecently(boolean checkedRecently) {
        this.checkedRecently = checkedRecently;
    }

    public int getSignal() {
        return signal;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }


    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void revertCurrentId() {
        setCurrentId(getOriginalId());
    }

    public void setBabid(Long babid) {
        this.babid = babid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public void setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Only sets checkedRecently, never clears it: this needs a non-empty adv id, a device that is
     * not connected and a HEALTHY status.
     */
    public void setSensorStatus(SensorStatus sensorStatus) {
        this.sensorStatus = sensorStatus;
        if (!this.advId.isEmpty() && !isConnected() && sensorStatus!=null && sensorStatus.getHealth()== SensorStatus.HealthLevel.HEALTHY){
            this.setCheckedRecently(true);
        }
    }


    public boolean isConnected() {
        return connected;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Does nothing when no action is set; otherwise it clears both the action and its name, which
     * setAction(null) alone would not do.
     */
    public void clearAction() {
        if(this.getAction()!=null){
            setAction(null);
            setActionName("");
        }
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks the device dirty and reset-pending and stamps the battery date with the current time,
     * creating an empty status first when none exists.
     */
    public void markRefreshRequired() {
        this.setDirty(true);
        this.setResetPending(true);
        if(this.getSensorStatus() ==null){
            this.setSensorStatus(new SensorStatus());
        }
        this.getSensorStatus().setBatteryDate(new Date());
    }

    public boolean isResetPending() {
        return resetPending;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * Inner, non-static handlers: setActionName and setHidden write the enclosing device's fields
     * before control passes to the controller.
     */
    private class ReplaceBatteryAction extends NamedHandler{
        public ReplaceBatteryAction() {
            super("Replace battery");
        }

        @Override
        public void handle(BluespotController controller) {
            setActionName(getName());
            setHidden(false);
            controller.onInstallClick();
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    /**
     * isReady returns false, unlike Replace, Replace battery and Sync.
     */
    private class ResetAction extends NamedHandler{
        public ResetAction() {
            super("Reset");
        }

        @Override
        public void handle(BluespotController controller) {
            setActionName(getName());
            setHidden(false);
            controller.startInstallTask(false,true);
        }

        @Override
        public boolean isReady() {
            return false;
        }
    }

    /**
     * Only shows a message and stores the action name; the scan that follows belongs to the
     * controller.
     */
    private class ReplaceAction extends NamedHandler{
        public ReplaceAction() {
            super("Replace");
        }

        @Override
        public void handle(BluespotController controller) {
            setActionName(getName());
            setHidden(false);
            controller.getView().showMessage("Scan the beacon you want to install");
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    /**
     * Writes the outer action field to null directly, so actionName then holds "Add photo" with no
     * action set; the device itself goes to the controller.
     */
    private class AddPhotoAction extends NamedHandler{
        public AddPhotoAction() {
            super("Add photo");
        }

        @Override
        public void handle(BluespotController controller) {
            action =null;
            setActionName(getName());

            controller.takePhoto(BeaconDevice.this);
        }

        @Override
        public boolean isReady() {
            return false;
        }
    }

    private class SyncAdvIdAction extends NamedHandler{
        public SyncAdvIdAction() {
            super("Synchronize Adv ID");
        }

        @Override
        public void handle(BluespotController controller) {
            setActionName(getName());
            setHidden(false);
            controller.startConfiguration(false);
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    /**
     * Ready only when the adv id is non-empty; unlike the other handlers it leaves hidden as it
     * is.
     */
    private class RemoveAction extends NamedHandler{
        public RemoveAction() {
            super("Remove");
        }

        @Override
        public void handle(BluespotController controller) {
            setActionName(getName());
            controller.showBeaconInfo();
        }

        @Override
        public boolean isReady() {
            return !getAdvId().isEmpty();
        }
    }

    /**
     * A non-null action also sets the name; a null one leaves the old name in place.
     */
    public void setAction(NamedHandler action) {
        this.action = action;
        if(this.action != null){
            this.setActionName(this.action.getName());
        }
    }

    public NamedHandler getAction() {
        return action;
    }

    public void setHidden(boolean hide) {
        this.hidden = hide;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setVendorName(String vendorName) {
        this.vendorName =vendorName;
    }

    public boolean isScanned() {
        return this.scanned;
    }

    public boolean isSensing() {
        return sensing;
    }

    public void setSensing(boolean sensing) {
        this.sensing = sensing;
    }

    /**
     * Stores the given list object itself, so later changes the caller makes to it show up here.
     */
    public void setTags(ArrayList tags) {
        this.tags = tags;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void markVerificationPending() {
        verificationPending = true;
    }

    public boolean isVerificationPending() {
        return verificationPending;
    }

    public boolean isCheckedRecently() {
        return checkedRecently;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setConnectableMac(String connectableMac) {
        this.connectableMac = connectableMac;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Relies on buildIdAttributes, so originalId must be set first.
     */
    public BeaconConfiguration buildIdConfiguration() {
        ArrayList<BeaconAttribute> attrs = buildIdAttributes();
        return new BeaconConfiguration(this.deviceId, "custom adv id: " + this.advId,-1, attrs);
    }

    public void setActionName(String s) {
        this.actionName = s;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The original id becomes the long prefix plus the mac-derived major and minor, and
     * revertCurrentId then copies it into the current id, which also replaces babid.
     */
    public void resetToFactory() {
        Log.restricted(getClass().getSimpleName(), "resetBluespotAdvIdToFactory >> " + this.advId + ": major(" + getMacMajor() + "), minor(" + getMacMinor() + ")");
        setOriginalId(new BeaconId(BeaconId.getLongPrefix(), getMacMajor(), getMacMinor()));
        revertCurrentId();
    }

    /**
     * A device that is not connected is never supported. After that, a listed model is enough;
     * otherwise an H4 mac is needed plus the short prefix at the start of the current id's UUID,
     * or of the device name when there is no current id.
     */
    public boolean isSupportedDevice(){
        if(!isConnected()){
            return false;
        }
        if(SUPPORTED_MODELS.contains(model)){
            return true;
        }
        if(BluespotController.isH4Mac(mac) && (currentId!=null? currentId.getUuid().startsWith(BeaconId.getShortPrefix()):getDeviceName().startsWith(BeaconId.getShortPrefix()))){
            return true;
        }
        return false;
    }

    // The rest of the app names these values in its own words; each one reads or writes the
    // field that holds it.
    public Integer getId() {
        return deviceId;
    }

    public void setId(int id) {
        setDeviceId(id);
    }

    public int getNumericId() {
        return deviceId;
    }

    public int getKey() {
        return deviceId;
    }

    public Long getBabId() {
        return getBabid();
    }

    public Long getUid() {
        return getBabid();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * This overload writes beaconNumber, while setBeaconId(BeaconId) below writes currentId, so
     * the argument type decides which field changes.
     */
    public void setBeaconId(int beaconNumber) {
        this.beaconNumber = beaconNumber;
    }

    public BeaconId getBeaconId() {
        return getCurrentId();
    }

    public BeaconId getAdvertisingId() {
        return getCurrentId();
    }

    public BeaconId getIBeacon() {
        return getCurrentId();
    }

    public void setBeaconId(BeaconId id) {
        setCurrentId(id);
    }

    public void assignBeaconId(BeaconId id) {
        setCurrentId(id);
    }

    public void setAdvId(BeaconId id) {
        setCurrentId(id);
        // The action list, the install descriptions and toBeacon read the adv id as text.
        withAdvId(id != null ? id.getValue() : "");
    }

    /**
     * Writes only the original id, so needsAdvIdSync reports true until the current id has the
     * same value.
     */
    public void setCustomAdvId(BeaconId id) {
        setOriginalId(id);
    }

    /**
     * The same mac-derived number as getMacMajor, null included.
     */
    public Integer getSlot() {
        return getMacMajor();
    }

    public String getAddress() {
        return getMac();
    }

    public void setMacAddress(String mac) {
        setMac(mac);
    }

    public void setScannedMac(String mac) {
        setMac(mac);
    }

    public String getName() {
        return getLabel();
    }

    public void setName(String name) {
        setLabel(name);
    }

    public String getStoredLabel() {
        return storedLabel;
    }

    public void setStoredLabel(String storedLabel) {
        this.storedLabel = storedLabel;
    }

    /**
     * A label stored before the pack was reloaded wins over the one read back.
     */
    public void refreshLabel() {
        if (storedLabel != null && !storedLabel.isEmpty()) {
            setLabel(storedLabel);
        }
    }

    /**
     * Static: it writes the lastLabel field that every instance shares and touches no device.
     */
    public static void recordLabel(String label) {
        lastLabel = label;
    }

    /**
     * Returns the live tags list, not a copy.
     */
    public List getLabels() {
        return getTags();
    }

    /**
     * The alias field doubles as the replaced label, so setAlias and setReplacedLabel write the
     * same value.
     */
    public String getReplacedLabel() {
        return getAlias();
    }

    public void setReplacedLabel(String replacedLabel) {
        setAlias(replacedLabel);
    }

    public boolean hasReplacedLabel() {
        return alias != null && !alias.isEmpty();
    }

    public boolean isReplacedOnSite() {
        return hasReplacedLabel();
    }

    public String getComment() {
        return notes;
    }

    public void setComment(String comment) {
        this.notes = comment == null ? "" : comment;
    }

    public void setDescription(String description) {
        setComment(description);
    }

    public void setNote(String note) {
        setComment(note);
    }

    public String getProvider() {
        return getVendorName();
    }

    public void setProvider(String provider) {
        setVendorName(provider);
    }

    public void setSource(String source) {
        setVendorName(source);
    }

    public void setHardwareModel(String model) {
        setModel(model);
    }

    public void setDeviceModel(String model) {
        setModel(model);
    }

    public void setAdvertisedName(String name) {
        setDeviceName(name);
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public GeoPoint getPoint() {
        return getPosition();
    }

    public void setPoint(GeoPoint point) {
        this.position = point;
    }

    public long getLastSeen() {
        return getTimestamp();
    }

    public void setLastSeenMillis(long lastSeen) {
        setTimestamp(lastSeen);
    }

    public void setLastModified(long time) {
        setTimestamp(time);
    }

    /**
     * The Long is unboxed into the long timestamp.
     */
    public void setMarker(Long time) {
        setLastSeenMillis(time);
    }

    public String getTelemetryJson() {
        return getTelemetry();
    }

    public String getLog() {
        return getTelemetry();
    }

    public String getExtraInfo() {
        return getTelemetry();
    }

    public boolean hasTelemetry() {
        return !getTelemetry().isEmpty();
    }

    public boolean isTelemetryReady() {
        return isTelemetryActive();
    }

    public SensorStatus getBattery() {
        return getSensorStatus();
    }

    public SensorStatus getStatus() {
        return getSensorStatus();
    }

    public void setStatus(SensorStatus status) {
        setSensorStatus(status);
    }

    public SensorStatus.HealthLevel getHealthLevel() {
        return getBatteryHealth();
    }

    public SensorStatus.HealthLevel getConfigurator() {
        return getBatteryHealth();
    }

    /**
     * Returns getBatteryCount, including -1 for missing telemetry.
     */
    public int getSiteId() {
        return getBatteryCount();
    }

    /**
     * Returns hasNoBattery, so it is false when telemetry is empty.
     */
    public boolean getRemoteFlag() {
        return hasNoBattery();
    }

    public List getSeenDevices() {
        return extraTags;
    }

    public NamedHandler getCurrentAction() {
        return getAction();
    }

    public static int batterySlotsFromCount(int value) {
        return decodeBatterySlots(value);
    }

    // The plan's reload puts the local delta back: what copyFrom carries, and the label given on site.
    public void mergeFrom(BeaconDevice other) {
        copyFrom(other);
        // Unlike copyFrom, this also copies the label, so an empty label on the other device
        // replaces this one's.
        setLabel(other.getLabel());
    }

    public Beacon getFotaBeacon() {
        return toBeacon();
    }

    public BeaconConfiguration buildConfiguration(SdkConfig.Credentials credentials) {
        return buildResetConfiguration(credentials);
    }

    public BeaconConfiguration getEncryptedConfig(SdkConfig.Credentials credentials) {
        return buildEncryptionConfiguration(credentials);
    }

    /**
     * Builds the id configuration, so originalId must not be null.
     */
    public BeaconConfiguration getDefaultConfiguration() {
        return buildIdConfiguration();
    }

    public BeaconConfiguration getBatteryConfiguration() {
        return buildMaintenanceConfiguration();
    }

    /**
     * Looked up on the current site rather than built from this device.
     */
    public BeaconConfiguration getActiveConfiguration() {
        return getDongleDefaultConfiguration();
    }

    public BeaconConfiguration getPlainConfiguration() {
        return buildInstallConfiguration();
    }

    // Roles: a beacon, a BLE listener or a dongle (see BeaconType.typeOf).
    public boolean isBeacon() {
        // Reads only the connected flag, so a connected dongle-only device reports true here and
        // in isDongle, although typeOf calls it a DONGLE.
        return isConnected();
    }

    public void setBeacon(boolean beacon) {
        setConnected(beacon);
    }

    public void setBeaconRole(boolean beacon) {
        setConnected(beacon);
    }

    public boolean isBluespot() {
        return isConnected();
    }

    public boolean isPrimaryType() {
        return isConnected();
    }

    public boolean isBleListener() {
        return isBatteryLocked();
    }

    public void setBleListener(boolean listener) {
        setBatteryLocked(listener);
    }

    public void setHandlerWithRole(boolean listener) {
        setBatteryLocked(listener);
    }

    public boolean isListener() {
        return isBatteryLocked();
    }

    public boolean isSecondaryType() {
        return isBatteryLocked();
    }

    public boolean isDongle() {
        return isDongleOnly();
    }

    public void setDongle(boolean dongle) {
        setDongleOnly(dongle);
    }

    public void setDongleRole(boolean dongle) {
        setDongleOnly(dongle);
    }

    public boolean isTertiaryType() {
        return isDongleOnly();
    }

    public boolean isFixed() {
        return isDongleOnly();
    }

    public boolean isH4() {
        // Checked on the raw mac string, the same test isSupportedDevice uses.
        return BluespotController.isH4Mac(mac);
    }

    public boolean isConnecting() {
        return isPaired();
    }

    public boolean hasLiveInfo() {
        return isConnected();
    }

    // Seen in a scan, installed, ready, checked, flagged by the cloud.
    public boolean isSeen() {
        return isSelected();
    }

    public void setSeen(boolean seen) {
        setSelected(seen);
    }

    public boolean isActive() {
        return isFromScan();
    }

    public void setActive(boolean active) {
        setFromScan(active);
    }

    public boolean isInstalled() {
        return isConfigured();
    }

    public void setInstalled(boolean installed) {
        setConfigured(installed);
    }

    public void markInstalled() {
        setConfigured(true);
    }

    public boolean isReady() {
        return isUploaded();
    }

    public void markReady() {
        setUploaded(true);
    }

    public void markChecked() {
        setCheckedRecently(true);
    }

    public void setFlagged(boolean flagged) {
        setUnverified(flagged);
    }

    public boolean isOffline() {
        // Reads the flag that setFlagged and confirm set through setUnverified.
        return unverified;
    }

    public void confirm() {
        // Also removes the "unverified" tag and clears verificationPending.
        setUnverified(false);
    }

    public boolean isUnshipped() {
        return isVerificationPending();
    }

    public boolean isAssigned() {
        return hasLabel();
    }

    public boolean isValid() {
        return hasLabel();
    }

    public boolean isRemote() {
        return hasOriginalId();
    }

    public boolean isTrackable() {
        // False until a babid is set directly or through setCurrentId with a non-null id.
        return getBabid() != null;
    }

    public boolean isEncryptable() {
        return isEncryptionEnabled();
    }

    public boolean isLabelHidden() {
        return isHidden();
    }

    // Changes waiting for the cloud.
    public boolean isModified() {
        return isDirty();
    }

    public void setModified(boolean modified) {
        setDirty(modified);
    }

    public boolean isChanged() {
        return isDirty();
    }

    public boolean hasPendingChanges() {
        return isDirty();
    }

    public boolean hasPendingConfig() {
        // True while the original and current ids differ, as in needsAdvIdSync.
        return needsAdvIdSync();
    }

    public void save() {
        // Only sets the dirty flag; nothing is written anywhere.
        setDirty(true);
    }

    public boolean isLifeStatusModified() {
        return isResetPending();
    }

    public void setLifeStatusModified(boolean modified) {
        setResetPending(modified);
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isNew() {
        // isAdded, isNew and isMarked all read the one added flag, and setAdded and setNew write
        // it.
        return added;
    }

    public void setNew(boolean added) {
        this.added = added;
    }

    public boolean isMarked() {
        return added;
    }

    // The install workflow: locked until the label is checked, moved, edited, emulated, busy with
    // a BLE task.
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isUnlocking() {
        return unlocking;
    }

    /**
     * Writes the unlocking flag that isUnlocking reads.
     */
    public void setForceUnlocked(boolean unlocking) {
        this.unlocking = unlocking;
    }

    public void setRelocating(boolean relocating) {
        this.relocating = relocating;
    }

    public boolean isPending() {
        // isPending and isReplacing both read the relocating flag.
        return relocating;
    }

    public boolean isReplacing() {
        return relocating;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isAlert() {
        return editing;
    }

    public void setEmulating(boolean emulating) {
        this.emulating = emulating;
    }

    public boolean isMatched() {
        return emulating;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isReplacement() {
        return highlighted;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isInProgress() {
        return busy;
    }

    public boolean isQueued() {
        // Reads sensing, which clearFlags leaves untouched, not the busy flag.
        return isSensing();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isSynced() {
        return finished;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleting() {
        return deleted;
    }

    /**
     * Records the beacon states a mission reports (beacon id to state). The beacons whose state
     * differs from the one recorded before become the changed ones. False when no states came.
     */
    public boolean applyStates(Map states) {
        // Cleared first, so a null map also leaves the changed list empty.
        changedBeacons.clear();
        if (states == null) {
            return false;
        }
        for (Object id : states.keySet()) {
            // put returns the previous state (null for an id not seen before), so a new id counts
            // as changed unless its state is null. For example, with {b1:A} recorded, {b1:A, b2:B}
            // marks only b2, and a later {b1:C} marks only b1.
            if (!Objects.equals(missionStates.put(id, states.get(id)), states.get(id))) {
                changedBeacons.add(id);
            }
        }
        return true;
    }

    public List getChangedBeacons() {
        return changedBeacons;
    }

    /**
     * Ends every workflow state once an action is over.
     */
    public void clearFlags() {
        // Resets the nine workflow flags from locked to deleted; sensing, added, selected, dirty
        // and resetPending stay as they are.
        locked = false;
        unlocking = false;
        relocating = false;
        editing = false;
        emulating = false;
        highlighted = false;
        busy = false;
        finished = false;
        deleted = false;
    }
}
