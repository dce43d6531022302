package app.beacon;

import android.text.TextUtils;

import com.telmeno.naologger.service.NaoServiceController;

import app.auth.AppSession;
import app.meltera.MissionManager;
import app.meltera.SettingsHolder;
import app.json.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a recorded navigation trace.
 */
public class LogFile {

    public static String GWL_EXTENSION = ".gwl";
    public static String XML_EXTENSION = ".xml";
    public static String NAOLOG_EXTENSION = ".naolog";
    public static String TYPE_CONSTITUTIVE = "constitutive";
    public static String TYPE_EVALUATION = "evaluation";
    public static String TRACKING_PREFIX = "tracking_";
    public static String TYPE_DEMO = "demo";
    public static String TYPE_INSTALL = "install";
    public static String UNKNOWN_LOGIN = "Unknown";
    public static String TYPE_PENDING = "pending";
    public static String TYPE_BUG_REPORT = "bug_report";

    /**
     * A fixed-size list: add or remove throws UnsupportedOperationException.
     */
    public static List RESERVED_TYPES = Arrays.asList(
            TYPE_CONSTITUTIVE,
            TYPE_EVALUATION,
            TYPE_INSTALL,
            TRACKING_PREFIX + TYPE_CONSTITUTIVE,
            TRACKING_PREFIX + TYPE_EVALUATION);
    int sessionId = -1;
    String remoteSessionId = "";
    boolean heartEnabled = false;
    boolean zoneEnabled = false;
    boolean uploadEnabled = false;
    private String comment = "";
    String deviceName;
    int sequence; // 000-999
    String rootPath;
    String directory; // Path calculated from root path, mode and current mission id.
    String baseName;
    Date date;
    String mode;
    private final ArrayList markers;
    private final ArrayList trackableIds;
    public Long endTime = null;

    public LogFile( String deviceName, int seqNumber, String folderPath, String mode,
            boolean heartEnabled, boolean zoneEnabled, boolean uploadEnabled,
            String remoteSessionId) {
        this.deviceName = deviceName;
        sessionId = AppSession.getSessionId();
        this.remoteSessionId = remoteSessionId;
        // Clamped to 0..999 so that CT%03d always has three digits: 1500 becomes CT999 and -3
        // becomes CT000.
        if (seqNumber < 0) sequence = 0;
        else if (seqNumber >= 1000) sequence = 999;
        else sequence = seqNumber;
        this.rootPath = folderPath;
        this.mode = mode;

        trackableIds = new ArrayList();
        // When a current mission exists, its id becomes the first trackable id and a subdirectory
        // under rootPath/mode.
        RouteNetwork currentMission = MissionManager.getInstance().getCurrentMission();
        if (currentMission != null) {
            addTrackableId(currentMission.getId());
            this.directory = this.rootPath + "/" + this.mode + "/" + currentMission.getId();
        } else {
            this.directory = this.rootPath + "/" + this.mode;
        }
        //create it
        FileUtils.ensureDirectory(this.directory);

        // The stem built below depends on this date and on sequence, so both must be set first.
        this.date = new Date();

        // Computed once, and all path getters and getGwlFileName use this stored stem.
        baseName = buildFileStem();
        markers = new ArrayList();

        this.heartEnabled = heartEnabled;
        this.zoneEnabled = zoneEnabled;
        this.uploadEnabled = uploadEnabled;
    }

    /**
     * If it is not already there, adds a trackable id to the list of known ids
     * for this log file.
     *
     * @param trackableId the id to add
     */
    private void addTrackableId( int trackableId) {
        // The int is autoboxed to Integer, so contains compares by value and duplicates are
        // skipped.
        if (!trackableIds.contains(trackableId)) trackableIds.add(trackableId);
    }

    /**
     * Join a HashMap into a single line of "key:value|" pairs.
     */
    public static String joinMap( HashMap map) {
        // Every pair is followed by "|", the last one included, so {a=1} gives "a:1|". Order
        // follows HashMap iteration, and trim removes only whitespace. Keys and values must be
        // Strings or the casts throw. An empty map gives "".
        String joinMap = "";
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            joinMap += (String) pair.getKey() + ":" + (String) pair.getValue();
            joinMap += '|';
        }
        return joinMap.trim();
    }

    /**
     * The comment a report starts with: the names of the selected trackables, empty when none is.
     */
    public static String buildComment(String trackableNames) {
        return TextUtils.isEmpty(trackableNames) ? "" : "Trackables: " + trackableNames + ". ";
    }

    public void setComment( String comment) {
        this.comment = comment;
    }

    public void setDirectory( String directory) {
        this.directory = directory;
    }

    public void setEndTime( long endTime) {
        this.endTime = endTime;
    }

    public void uploadLog() {
        NaoServiceController.getInstance().startLogging(getGwlPath(), uploadEnabled);
    }

    /**
     * @return path to the directory where this trace is stored.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Stores the given position into the log file. ts: current date added as
     * timestamp for then
     *
     * @param position the position to log
     */
    public long logPosition( GeoPoint position) {
        // Milliseconds are reduced modulo 2^32 to fit an unsigned 32-bit value, so 4294967301 ms
        // becomes 5.
        long ts = Math.round(new Date().getTime() % Math.pow(2, 32));
        NaoServiceController.getInstance().recordMarker(ts, position.getLatitude(),
                position.getLongitude(), position.getFloor(),
                200);
        // Only positions logged here are kept in markers and counted in nb_marker. logPositionAt
        // records without storing.
        markers.add(new Marker(position));

        // The current mission's id is added only when a mission is selected.
        RouteNetwork currentMission = MissionManager.getInstance().getCurrentMission();
        if (currentMission != null && !trackableIds.contains(currentMission.getId())) trackableIds.add(
                currentMission.getId());

        return ts;
    }

    /**
     * Store the given position into the log file at time
     *
     * @param position the position to log
     * @param time     time
     *
     */
    public void logPositionAt( GeoPoint position, Date time) {
        // Uses the same modulo 2^32 reduction as logPosition.
        long ts = Math.round(time.getTime() % Math.pow(2, 32));
        NaoServiceController.getInstance().recordMarker(ts, position.getLatitude(),
                position.getLongitude(), position.getFloor(),
                207);
    }

    /**
     * Write an XML file looking like: <?xml version='1.0' encoding='UTF-8'?>
     * <log_comments> <log_file name = '<fileName.GWL>' login = '<serverUrl>'
     * mode = '<mode> constitutive|evaluation|other nb_marker = '<markerCount>'
     * first_marker = '<markers.get(0).getDate()>' last_marker = '<markers.get(n).getDate()>'
     * pdb_generation_id = ''> <bug priority='0'></bug> <pdb desc=''></pdb>
     * <software desc=''></software> <remote_sdk key=''
     * session_id=''></remote_sdk> <comment> <![CDATA[ <commentText> ]]>
     * </comment> </log_file> </log_comments>
     *
     * @return true if the file was written
     */
    public boolean writeComments( String comment, int priority, ArrayList trackableIds,
            String imei) {
        String commentsPath = getCommentsPath();

        String commentText = comment.trim();
        if (commentText.length() > 0) {
            // Runs of whitespace and of # ; < > collapse to one space, keeping the comment on one
            // line and free of angle brackets. A non-empty comment always ends with a period, and
            // an empty one stays empty.
            commentText = commentText.replaceAll("[ \\t\\n\\x0B\\f\\r#;<>]+", " ");
            if (!commentText.endsWith(".")) commentText += ".";
        }

        String commentsXmlBody = "";
        commentsXmlBody += "<?xml version='1.0' encoding='UTF-8'?>" + "\n";
        commentsXmlBody += "<log_comments>" + "\n";

        String logFile = "  <log_file ";
        logFile += "name = '" + getGwlFileName() + "'" + " ";
        logFile += "login = '" + SettingsHolder.getInstance().getServerConfig().getServerUrl() + "'" + " ";
        logFile += "mode = '" + getMode() + "'" + " ";
        logFile += "nb_marker = '" + getMarkerCount() + "'" + " ";
        // formatTime drops the century, so "20" restores the 14-digit form. With no markers, the
        // attribute is just "20".
        logFile += "first_marker = '20" + (getMarkerCount() > 0 ? ((Marker) markers.get(0)).formatTime() : "") + "'" + " ";
        logFile += "last_marker = '20" + (getMarkerCount() > 0 ? ((Marker) markers.get(getMarkerCount() - 1)).formatTime() : "") + "'" + " ";
        logFile += "pdb_generation_id = '" + getSessionId() + "'>" + "\n";
        commentsXmlBody += logFile;

        commentsXmlBody += "    <bug priority='" + priority + "'></bug>" + "\n";
        commentsXmlBody += "    <pdb desc='" + NaoServiceController.getInstance().getDatabaseVersions() + "'></pdb>" + "\n";
        commentsXmlBody += "    <software desc='" + NaoServiceController.getInstance().getSoftwareVersion() + "'></software>" + "\n";
        // The remote_sdk element is written only when a remote session id was given.
        if (!remoteSessionId.isEmpty())
            commentsXmlBody += "    <remote_sdk key='" + AppSession.getRemoteSession().getKey() + "' session_id='" + remoteSessionId + "'></remote_sdk>" + "\n";  //  IF a remote tracking session exists
        commentsXmlBody += "    <comment> ";
        commentsXmlBody += " <![CDATA[ " + commentText + "]]> ";
        commentsXmlBody += " </comment>" + "\n";

        commentsXmlBody += "  </log_file>" + "\n";
        commentsXmlBody += "</log_comments>" + "\n";

        // Uses the trackableIds argument, not this log's own list.
        commentsXmlBody += "<trackables_ids=['" + TextUtils.join("', '", trackableIds.toArray()) + "']>" + "\n";
        commentsXmlBody += "<device_imei=" + imei + ">" + "\n";

        try {
            FileUtils.writeFile(commentsXmlBody, commentsPath);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure shows up only as the false result.
            return false;
        }
        return true;
    }

    /**
     * Determine if this log file should be registered
     *
     * @return true if current log file should be logged
     */
    public boolean shouldLog( SdkConfig cfgSdk) {
        // HEART logging needs BLE and ZONE logging needs WiFi. Either pair is enough.
        return ((isHeartEnabled() && cfgSdk.isBleEnabled()) || (isZoneEnabled() && cfgSdk.isWifiEnabled()));
    }

    /**
     * remove any existing file
     */
    public void deleteFiles() {
        // Each of the three files is removed only if it exists. The results of delete are ignored.
        File previousLogFile = new File(getGwlPath());
        if (previousLogFile.exists()) {
            previousLogFile.delete();
        }
        File previousCommentsfile = new File(getCommentsPath());
        if (previousCommentsfile.exists()) {
            previousCommentsfile.delete();
        }
        File previousNaoLogFile = new File(getNaologPath());
        if (previousNaoLogFile.exists()) {
            previousNaoLogFile.delete();
        }
    }

    public String getGwlFileName() {
        return baseName + GWL_EXTENSION;
    }

    /**
     * @return base name to store the log file, e.g.
     * _device_CT008_121206164859
     */
    public String buildFileStem() {
        // For example, device "dev" with sequence 8 gives "_dev_CT008_" followed by yyMMddHHmmss.
        // With no date, the stem ends at the underscore.
        String nbAsTxt = String.format("CT%03d", sequence);
        String prefixFilename = "_" + deviceName + "_" + nbAsTxt + "_";
        return prefixFilename + (formatDate().length() > 2 ? formatDate().substring(2) : "");
    }

    /**
     * @return the list of trackable ids seen during this log.
     */
    public ArrayList getTrackableIds() {
        return trackableIds;
    }

    public Date getDate() {
        return date;
    }

    /**
     * @return the date of this log in milliseconds.
     */
    public long getTimeMillis() {
        return date.getTime();
    }

    /**
     * Format the date of this log to string
     *
     * @return the formatted date, or an empty string if there is no date
     */
    public String formatDate() {
        if (date == null)
            return "";
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date);
    }

    public ArrayList getMarkers() {
        return markers;
    }

    public String getMode() {
        return mode;
    }

    public String getBaseName() {
        return baseName;
    }

    public int getMarkerCount() {
        return markers.size();
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getComment() {
        return comment;
    }

    // The session and the coverage parser name the same values in their own words: the event
    // written into the log is its comment, the file stem its name, the mode its type, and the
    // two technology flags (heart: Wi-Fi, zone: BLE, as the coverage parser builds them).
    public void addEvent(String event) {
        setComment(event);
    }

    public String getLabel() {
        return getComment();
    }

    public String getName() {
        return getBaseName();
    }

    public String getType() {
        return getMode();
    }

    public boolean isWifi() {
        return isHeartEnabled();
    }

    public boolean isBle() {
        return isZoneEnabled();
    }

    /**
     * @return path to the directory where this trace is stored.
     */
    public String getFolderPath() {
        return directory;
    }

    public boolean isZoneEnabled() {
        return zoneEnabled;
    }

    public boolean isHeartEnabled() {
        return heartEnabled;
    }

    /**
     * @return The file in which to store the comments written by the user at the
     * end of the trip.
     */
    public String getCommentsPath() {
        return getDirectory() + "/" + baseName + XML_EXTENSION;
    }

    /**
     * @return path to which the naolog log is saved
     */
    public String getNaologPath() {
        return getDirectory() + "/" + baseName + NAOLOG_EXTENSION;
    }

    /**
     * @return path to which the GWL log is saved
     */
    public String getGwlPath() {
        return getDirectory() + "/" + baseName + GWL_EXTENSION;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Construct based on GWLx or GWL file.
     *
     * @param baseName  base filename
     * @param markers   list of markers
     * @param t_ids     list of trackable ids
     * @param heartMode was HEART mode enabled during recording
     * @param zoneMode  was ZONE mode enabled during recording
     * @param modeArg   log mode
     */

    public LogFile(String baseName, ArrayList markers, ArrayList t_ids, boolean heartMode, boolean zoneMode, String modeArg) {
        // The given lists are stored as passed, so later changes by the caller show here.
        this.trackableIds = t_ids;
        this.baseName = baseName;
        this.markers = markers;


        try {
            // Reverses buildFileStem: for "_dev-1_CT008_...", the second field up to "-" gives
            // "dev" and the digits after "CT" give 8. Any failure sets both fields to the
            // fallback, even a device name already parsed.
            this.deviceName = baseName.split("_")[1].split("-")[0];
            this.sequence = Integer.parseInt(baseName.split("_")[2].split("CT")[1]);
        } catch (Exception e) {
            this.deviceName = "myDevice";
            this.sequence = 0;
        }

        this.mode = modeArg;
        
        // With no directory, the path getters begin with "null" until setDirectory is called. date
        // stays null here and sessionId stays -1.
        this.rootPath = null;
        this.directory = null;

        this.heartEnabled = heartMode;
        this.zoneEnabled = zoneMode;
    }
}
