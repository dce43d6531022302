/*
 * Converts between the app's survey models and JSON in both directions. Writers turn the route
 * graph, beacon packs (full upload and local delta), coverage zones and beacon-box control state
 * into JSON. Readers rebuild graphs, beacons, life status, trackables, geofences, floor polygons,
 * sites, deployments, login replies and beacon configurations. Every method is static: loaders
 * read a file through FileUtils at a path the model gives, pass the text to a parse method, and
 * store the result back into the model. Beacon lists are read and written while holding the lock
 * on the pack's beacon list. Most parsers catch JSON errors, log them, and return partial, empty
 * or null results instead of throwing.
 */
package app.json;

import android.location.Location;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telmeno.helpers.Log;
import com.telmeno.models.Beacon;
import com.telmeno.models.NAORegion;
import com.telmeno.models.NaoApplication;
import com.telmeno.models.OSLocMeasurement;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.fota.AttributeCategory;
import com.telmeno.naosdk.fota.AttributeType;
import com.telmeno.naosdk.fota.BeaconAttribute;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.IMelteRaService;

import app.meltera.MissionManager;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;
import app.meltera.TrackableController;

import app.beacon.BeaconDevice;
import app.beacon.BeaconId;
import app.beacon.BoundingBox;
import app.beacon.Device;
import app.beacon.Edge;
import app.beacon.Floor;
import app.beacon.Geofence;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.LocationFix2;
import app.beacon.LogFile;
import app.beacon.Marker;
import app.beacon.Polygon;
import app.beacon.RouteNetwork;
import app.beacon.SdkConfig;
import app.beacon.SensorStatus;
import app.beacon.ServerConfig;
import app.beacon.StatusRecord;
import app.beacon.TagBox;
import app.beacon.TrackingRecord;
import app.beacon.Vertex;

import app.maps.BluespotPack;
import app.maps.BuildingCoverageDownload;
import app.maps.CalibratedMapLayer;
import app.maps.CollectionTask;
import app.maps.CoverageUpload;
import app.maps.FileCheckTask;
import app.maps.ItemRegistry;
import app.maps.LocationItem;
import app.maps.NaoAppSyncTask;
import app.maps.ReplacedLabelCheck;
import app.maps.RouteFile;
import app.maps.Survey;
import app.maps.SurveyGraph;
import app.maps.TagBoxRegistry;
import app.maps.WorldFileGeoreference;
import app.maps.ZoneTask;

import app.auth.AppSession;

import util.BeaconEntry;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates JSON strings from data models and vice-versa.
 */
public abstract class JsonHelper {

    /**
     * Longitude is written as mx and latitude as my; loadGraph reads them back in that order into
     * a GeoPoint with altitude 0. The node's level and altitude are therefore not stored here;
     * loadGraph recovers them from the edges that touch the node.
     */
    public static JSONObject pointToJson(Vertex point) throws JSONException {
        JSONObject positionObject = new JSONObject();
        positionObject.put("id", point.getName());
        positionObject.put("mx", point.getPosition().getLongitude());
        positionObject.put("my", point.getPosition().getLatitude());
        return positionObject;
    }

    /**
     * Writes an edge in one of two shapes. With withId true, used for graphToJson's cl array, it
     * adds each end's level id as f1 and f2 so loadGraph can place the two ends on different
     * levels. Otherwise it adds the area code under nao, but only when it differs from UNKNOWN;
     * loadGraph reads an absent nao as -1.
     */
    public static JSONObject edgeToJson(Edge edge, boolean withId) throws JSONException {
        JSONObject edgeObject = new JSONObject();
        edgeObject.put("id", edge.getId());
        edgeObject.put("n1", edge.getFrom().getName());
        edgeObject.put("n2", edge.getTo().getName());
        edgeObject.put("t", edge.getType().code);
        if (withId) {
            edgeObject.put("f1", edge.getFrom().getLevelId());
            edgeObject.put("f2", edge.getTo().getLevelId());
        } else if(edge.getNaoArea() != Edge.NaoArea.UNKNOWN.code) {
            edgeObject.put("nao", edge.getNaoArea());
        }
        return edgeObject;
    }

    /**
     * Builds the graph document with keys id, sys, src, n (all nodes), d (edges grouped by level)
     * and cl (edges from getFloorEdges). loadGraph reads these same keys, so renaming any of them
     * breaks reloading saved graphs.
     */
    public static JSONObject graphToJson(SurveyGraph graph) throws JSONException {
        JSONObject jsonGraph = new JSONObject();
        jsonGraph.put("id", graph.getIndex());
        jsonGraph.put("sys", "wgs84");
        jsonGraph.put("src", "logger");
        JSONArray nodes = new JSONArray();
        jsonGraph.put("n", nodes);
        JSONArray dated = new JSONArray();
        jsonGraph.put("d", dated);
        // Only one entry is written to d, and it holds every level under lvl. loadGraph loops over
        // all entries of d, so a file with several entries would still load.
        JSONObject lvlJson = new JSONObject();
        JSONArray lvl = new JSONArray();
        lvlJson.put("lvl", lvl);
        dated.put(lvlJson);
        JSONArray classes = new JSONArray();
        jsonGraph.put("cl", classes);

        // The cast is needed because getNodes returns a raw list. A node that fails to serialize
        // is printed and skipped, and the rest of the graph is still written.
        for (Vertex point : (List<Vertex>) graph.getNodes()) {
            try {
                nodes.put(pointToJson(point));
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Each level of the graph's site becomes one layer object holding only the edges that
        // getEdgesIn returns for that level. The level id is written as a string, and loadGraph
        // turns it back into an Integer with Integer.valueOf.
        for (LevelNode level : (List<LevelNode>) graph.getSite().getLevels()) {
            List<Edge> edges = graph.getEdgesIn(level);
            JSONObject layerObject = new JSONObject();
            layerObject.put("id", String.valueOf(level.getId()));
            layerObject.put("z", level.getFloorNumber());
            layerObject.put("n", level.getName());
            layerObject.put("alt", level.getAltitude());
            JSONArray line = new JSONArray();
            layerObject.put("l", line);
            for (Edge edge : edges) {
                line.put(edgeToJson(edge, false));
            }
            lvl.put(layerObject);
        }

        // Edges from getFloorEdges go to cl with withId true, so each keeps the level id of both
        // of its ends.
        List<Edge> floorEdges = graph.getFloorEdges();
        for (Edge edge : floorEdges) {
            classes.put(edgeToJson(edge, true));
        }

        return jsonGraph;
    }

    /**
     * Returns null instead of throwing when serialization fails, so callers must check for null
     * before writing the result anywhere.
     */
    public static String graphToJsonString(SurveyGraph graph) {
        String json;
        try {
            json = graphToJson(graph).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Builds the upload array for a pack. It holds one object per live beacon that passes the
     * filter below, followed by one {number, deleted:true} stub per removed beacon. isForServer
     * adds the number and adv_id fields to each object. A JSONException from any beacon aborts the
     * whole array, and toJsonString then returns null.
     */
    public static JSONArray toJsonArray(BluespotPack bluespotPack, boolean isForServer) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Locks the beacon list object itself. toDeltaJsonArray and applyBluespotDelta lock on
        // getBeacons() too, so neither can change the live or removed lists while this walk runs.
        synchronized (bluespotPack.getBeacons()) {
            List<BeaconDevice> list = bluespotPack.getBeacons();
            List<BeaconDevice> removed = bluespotPack.getRemovedBeacons();
            for (BeaconDevice bluespot : list) {
                // A beacon is included if it was modified or added, or if its telemetry is ready,
                // it is configured and its telemetry text is non-empty. For example, a beacon with
                // isModified false and isAdded false, but ready, configured telemetry, is still
                // sent.
                if (bluespot.isModified() || bluespot.isAdded() || (bluespot.isTelemetryReady() && bluespot.isConfigured() && !bluespot.getTelemetryJson().isEmpty())) {
                    JSONObject jsonObj = new JSONObject();

                    if (isForServer) {
                        // A negative number is sent as an empty string; zero and above are sent as
                        // integers.
                        if (bluespot.getNumber() < 0) {
                            jsonObj.put("number", "");
                        } else {
                            jsonObj.put("number", bluespot.getNumber());
                        }
                        if (bluespot.getAdvertisingId() != null) {
                            jsonObj.put("adv_id", bluespot.getAdvertisingId().getValue());
                        }
                    }
                    jsonObj.put("lon", bluespot.getPosition().getLongitude());
                    jsonObj.put("lat", bluespot.getPosition().getLatitude());
                    jsonObj.put("alt", bluespot.getPosition().getFloor());
                    // An empty label is passed as null. On Android, org.json's put with a null
                    // value removes the key, so the label key is left out rather than set to JSON
                    // null.
                    jsonObj.put("label", (bluespot.getLabel().isEmpty() ? null : bluespot.getLabel()));
                    jsonObj.put("is_beacon", bluespot.isBeacon());
                    jsonObj.put("is_ble_listener", bluespot.isBleListener());
                    jsonObj.put("is_dongle", bluespot.isDongle());

                    // Encryption fields are attached only when all of these hold: the project has
                    // credentials, the beacon is encryptable, its telemetry is ready, and it was
                    // modified or added. The enable time reuses the sensor status battery date in
                    // the yyyy-MM-dd HH:mm:ss Z pattern. The credentials' username, password and
                    // expiry fill encryption_key, encrypted_uuid and rotation_period. These are
                    // the same three keys that parseEncryptionConfig reads into the Credentials
                    // constructor, in that order.
                    SdkConfig.Credentials credentials = bluespotPack.getOwner().getProject().getCredentials();
                    if (credentials != null && bluespot.isEncryptable() && bluespot.isTelemetryReady() && (bluespot.isModified() || bluespot.isAdded())){
                        jsonObj.put("encryption_enabled_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(bluespot.getSensorStatus().getBatteryDate()));
                        jsonObj.put("encryption_key", credentials.getUsername());
                        jsonObj.put("encrypted_uuid", credentials.getPassword());
                        jsonObj.put("rotation_period", credentials.getExpiry());
                    }

                    // Telemetry is kept on the beacon as a JSON string and parsed again here. Its
                    // values are copied only when occuped_batterie_slots is present. In that case
                    // every other key read below must also exist, or getDouble/getInt throws and
                    // the whole array build fails.
                    if (!bluespot.getTelemetryJson().isEmpty() && bluespot.isTelemetryReady()) {
                        JSONObject telemetryObj = new JSONObject(bluespot.getTelemetryJson());
                        if (telemetryObj.has("occuped_batterie_slots")) {
                            // The raw occupied slot count is converted by batterySlotsFromCount
                            // before it is sent as nb_batteries.
                            jsonObj.put("nb_batteries", BeaconDevice.batterySlotsFromCount(telemetryObj.getInt("occuped_batterie_slots")));
                            jsonObj.put("tx_power", telemetryObj.getDouble("advertising_power"));
                            jsonObj.put("tx_period_ms", telemetryObj.getDouble("advertising_interval"));

                            jsonObj.put("voltage_min", telemetryObj.getDouble("voltage_min"));
                            jsonObj.put("voltage_delta_max", telemetryObj.getDouble("voltage_delta_max"));
                            jsonObj.put("used_capacity", telemetryObj.getInt("used_capacity"));
                            jsonObj.put("average_current", telemetryObj.getDouble("average_current"));
                        }
                    }

                    if (bluespot.hasReplacedLabel()) {
                        jsonObj.put("replacedLabel", bluespot.getReplacedLabel());
                    }
                    if(bluespot.hasTags()) {
                        jsonObj.put("tags", new JSONArray(bluespot.getTags()));
                    }
                    if (!bluespot.getComment().isEmpty()) {
                        jsonObj.put("comment", bluespot.getComment());
                    }
                    // new_batteries_at is sent only when the life status was changed locally,
                    // again formatted from the sensor status battery date.
                    if (bluespot.isLifeStatusModified()) {
                        jsonObj.put("new_batteries_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(bluespot.getSensorStatus().getBatteryDate()));
                    }

                    // Added beacons get a fixed provider string. Others keep the provider that
                    // parseBluespot read, which is unknown when the source had none.
                    if (bluespot.isAdded()) {
                        jsonObj.put("provider", "NAOLogger");
                    } else {
                        jsonObj.put("provider", bluespot.getProvider());
                    }
                    jsonArray.put(jsonObj);
                }
            }
            // Removed beacons come after the live ones and carry only their number and a deleted
            // flag. applyBluespotDelta recognises this exact shape when the delta file is read
            // back.
            for (BeaconDevice removedBluespot : removed) {
                int removedId = removedBluespot.getNumber();
                JSONObject object = new JSONObject();
                object.put("number", removedId);
                object.put("deleted", true);
                jsonArray.put(object);
            }
        }
        return jsonArray;
    }

    /**
     * Writes the local delta array that loadBluespots later replays through applyBluespotDelta.
     * Unlike toJsonArray, it includes only added or modified beacons, always includes babid and
     * the added/modified flags, leaves label out when empty, and stores the advertising id under
     * adv_id_full, which parseBluespot prefers over adv_id.
     */
    public static JSONArray toDeltaJsonArray(BluespotPack bluespotPack, boolean withNumber) throws JSONException {
        JSONArray jsonArray;
        synchronized (bluespotPack.getBeacons()) {
            jsonArray = new JSONArray();
            List<BeaconDevice> list = bluespotPack.getBeacons();
            List<BeaconDevice> removed = bluespotPack.getRemovedBeacons();
            for (BeaconDevice bluespot : list) {
                if (!bluespot.isModified() && !bluespot.isAdded()) {
                    continue;
                }
                JSONObject jsonObj = new JSONObject();
                if (withNumber) {
                    // With withNumber false the number key is left out, and parseBluespot then
                    // defaults the number to 0 when the delta is read back.
                    jsonObj.put("number", bluespot.getNumber());
                }
                jsonObj.put("lon", bluespot.getPosition().getLongitude());
                jsonObj.put("lat", bluespot.getPosition().getLatitude());
                jsonObj.put("alt", bluespot.getPosition().getFloor());
                if (!bluespot.getLabel().isEmpty()) {
                    jsonObj.put("label", bluespot.getLabel());
                }
                jsonObj.put("babid", bluespot.getBabId());
                if (bluespot.getAdvertisingId() != null) {
                    jsonObj.put("adv_id_full", bluespot.getAdvertisingId().getValue());
                }
                jsonObj.put("added", bluespot.isAdded());
                jsonObj.put("modified", bluespot.isModified());
                if (bluespot.hasReplacedLabel()) {
                    jsonObj.put("replacedLabel", bluespot.getReplacedLabel());
                }
                jsonObj.put("is_beacon", bluespot.isBeacon());
                jsonObj.put("is_ble_listener", bluespot.isBleListener());
                jsonObj.put("is_dongle", bluespot.isDongle());
                if (bluespot.hasTags()) {
                    jsonObj.put("tags", new JSONArray(bluespot.getTags()));
                }
                if (!bluespot.getComment().isEmpty()) {
                    jsonObj.put("comment", bluespot.getComment());
                }
                // lifestatus_modified together with new_batteries_at lets applyBluespotDelta
                // rebuild a SensorStatus holding only the battery date. It parses the date with
                // the same yyyy-MM-dd HH:mm:ss Z pattern used here.
                if (bluespot.isLifeStatusModified()) {
                    jsonObj.put("lifestatus_modified", true);
                    jsonObj.put("new_batteries_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(bluespot.getSensorStatus().getBatteryDate()));
                }

                // Same encryption condition as toJsonArray. On reading, applyBluespotDelta only
                // checks that encryption_enabled_at is present and then sets the encryption flag.
                SdkConfig.Credentials credentials = bluespotPack.getOwner().getProject().getCredentials();
                if (credentials != null && bluespot.isEncryptable() && bluespot.isTelemetryReady() && (bluespot.isModified() || bluespot.isAdded())) {
                    jsonObj.put("encryption_enabled_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(bluespot.getSensorStatus().getBatteryDate()));
                    jsonObj.put("encryption_key", credentials.getUsername());
                    jsonObj.put("encrypted_uuid", credentials.getPassword());
                    jsonObj.put("rotation_period", credentials.getExpiry());
                    Log.restricted("JsonHelper", "toDeltaJson >> encryption enabled for " + bluespot.getNumber());
                }

                // Unlike toJsonArray, telemetry is copied whenever its text is non-empty, without
                // checking isTelemetryReady.
                if (!bluespot.getTelemetryJson().isEmpty()) {
                    JSONObject telemetryObj = new JSONObject(bluespot.getTelemetryJson());
                    if (telemetryObj.has("occuped_batterie_slots")) {
                        jsonObj.put("nb_batteries", BeaconDevice.batterySlotsFromCount(telemetryObj.getInt("occuped_batterie_slots")));
                        jsonObj.put("tx_power", telemetryObj.getDouble("advertising_power"));
                        jsonObj.put("tx_period_ms", telemetryObj.getDouble("advertising_interval"));

                        jsonObj.put("voltage_min", telemetryObj.getDouble("voltage_min"));
                        jsonObj.put("voltage_delta_max", telemetryObj.getDouble("voltage_delta_max"));
                        jsonObj.put("used_capacity", telemetryObj.getInt("used_capacity"));
                        jsonObj.put("average_current", telemetryObj.getDouble("average_current"));
                    }
                    Log.restricted("JsonHelper", "toDeltaJson >> telemetry: " + telemetryObj);
                }
                jsonArray.put(jsonObj);
            }
            for (BeaconDevice removedBluespot : removed) {
                int removedId = removedBluespot.getNumber();
                JSONObject object = new JSONObject();
                object.put("number", removedId);
                object.put("deleted", true);
                jsonArray.put(object);
            }
        }
        return jsonArray;
    }

    /**
     * Returns null on failure and writes the error message to the app log, so the caller decides
     * whether to skip writing the delta file.
     */
    public static String toDeltaJsonString(BluespotPack pack, boolean withNumber) {
        String json;
        try {
            json = toDeltaJsonArray(pack, withNumber).toString();
        } catch (JSONException e) {
            Log.writeToLog(JsonHelper.class.getSimpleName(), "Cannot create json from BluespotPack :" + e.getMessage());
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Returns null on failure. On success it logs only the length of the JSON, not its content.
     */
    public static String toJsonString(BluespotPack pack, boolean isForServer){
        String json = null;
        try {
            json = toJsonArray(pack, isForServer).toString();
            Log.restricted("JsonHelper", "toJsonString >> BluespotPack: " + json.length() + " chars");
        } catch (JSONException e) {
            Log.writeToLog(JsonHelper.class.getSimpleName(), "Cannot create json from BluespotPack :" + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Collects local quality-control results and activations that have no server timestamp yet.
     * The output shape is {beacon_box:{controlled_beacons:[...], activated_beacons:[...]}}, which
     * applyBeaconBoxState reads back. Returns an empty string when both lists are empty or on any
     * error.
     */
    public static String beaconBoxStateToJson(TrackingRecord beaconBox) {
        String json = "";
        JSONObject root = new JSONObject();
        try {
            JSONObject controlledObject = new JSONObject();
            JSONArray controlledBeacons = new JSONArray();
            JSONObject activatedObject = new JSONObject();
            JSONArray activatedBeacons = new JSONArray();
            for (StatusRecord beacon : beaconBox.getBeacons()) {
                JSONObject activatedBeacon = new JSONObject();
                // A beacon counts as newly activated when it is activated locally and its
                // activated_at text is empty or null.
                if (TextUtils.isEmpty(beacon.getActivatedAt()) && beacon.isActivated()) {
                    activatedBeacon.put("id", beacon.getId());
                    activatedBeacons.put(activatedBeacon);
                }
                // Only beacons with no quality_control_at and a status other than PENDING are
                // reported. VALID beacons carry just their id. ERROR beacons add a message, which
                // becomes Issue when their own message is empty. Any other status is skipped.
                if (TextUtils.isEmpty(beacon.getQualityControlAt()) && beacon.getStatus() != Device.TagStatus.PENDING) {
                    JSONObject controlledBeacon = new JSONObject();
                    if (beacon.getStatus() == Device.TagStatus.VALID) {
                        controlledBeacon.put("id", beacon.getId());
                    } else {
                        // The activation check for this beacon has already run above, so continue
                        // drops only its control entry.
                        if (beacon.getStatus() != Device.TagStatus.ERROR) {
                            continue;
                        }
                        controlledBeacon.put("id", beacon.getId());
                        controlledBeacon.put("error", beacon.getErrorMessage().isEmpty() ? "Issue" : beacon.getErrorMessage());
                    }
                    controlledBeacons.put(controlledBeacon);
                }
            }
            // Both blocks put into the same controlledObject. When both lists have entries, the
            // second toString contains both arrays and replaces the first result.
            if (controlledBeacons.length() > 0) {
                controlledObject.put("controlled_beacons", controlledBeacons);
                root.put("beacon_box", controlledObject);
                json = root.toString();
            }
            if (activatedBeacons.length() > 0) {
                controlledObject.put("activated_beacons", activatedBeacons);
                root.put("beacon_box", controlledObject);
                json = root.toString();
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * After serializing, removes the quotes around bracketed text: ]" becomes ] and "[ becomes [.
     * markers is put as a plain Java List, and when it is written out as its quoted toString text,
     * these replacements turn it back into a nested array. For example, "[[2.1234567, 48.1234567,
     * 1.0]]" becomes [[2.1234567, 48.1234567, 1.0]].
     */
    public static String coveragesToJsonString(ArrayList<LogFile> zones){
        String json = null;
        try {
            json = coveragesToJsonArray(zones).toString();
            json = json.replaceAll("]\"", "]");
            json = json.replaceAll("\"[\\[]", "[");
        } catch (JSONException e) {
            Log.restricted("JsonHelper", "error: " + e.getMessage());
        }

        return json;
    }

    /**
     * Writes each zone with name, type, wifi and ble flags, folder path, the raw endTime as
     * uploadDate, an optional date and its markers. parseCoverageZones reads the same keys back.
     */
    public static JSONArray coveragesToJsonArray(ArrayList<LogFile> zones) throws JSONException {
        JSONArray coverageJson = new JSONArray();
        for (LogFile coverage : zones) {
            JSONObject coverageObject = new JSONObject();
            coverageObject.put("name", coverage.getName());
            coverageObject.put("type", coverage.getType());
            coverageObject.put("wifi", coverage.isWifi());
            coverageObject.put("ble", coverage.isBle());
            coverageObject.put("storeDirPath", coverage.getFolderPath());
            coverageObject.put("uploadDate", coverage.endTime);
            // date is written only when set. parseCoverageZones expects it in the yyyyMMddHHmmss
            // pattern.
            if(coverage.getDate() != null) {
                coverageObject.put("date", coverage.formatDate());
            }

            if (coverage.getMarkers() != null) {
                List<List<Number>> json_points = new ArrayList<>();
                for (Marker marker : (List<Marker>) coverage.getMarkers()) {
                    List<Number> pos = new ArrayList<>();
                    // Each marker becomes [lon, lat, floor], rounded by formatting and parsing
                    // again: 7 decimals for coordinates and 1 for the floor. For example,
                    // 2.123456789 becomes 2.1234568. Locale.US makes the decimal separator a dot,
                    // so parseDouble accepts the text.
                    pos.add(Double.parseDouble(String.format(Locale.US, "%.7f", marker.getPoint().getLongitude())));
                    pos.add(Double.parseDouble(String.format(Locale.US, "%.7f", marker.getPoint().getLatitude())));
                    pos.add(Double.parseDouble(String.format(Locale.US, "%.1f", marker.getPoint().getFloor())));
                    json_points.add(pos);
                }
                coverageObject.put("markers", json_points);
            }
            coverageJson.put(coverageObject);
        }
        return coverageJson;
    }

    /**
     * Reads an array of floors. Each has floor_id and polygons, and each polygon is an array of
     * [lon, lat] pairs whose altitude is set to 0. On a JSON error it logs and returns the floors
     * completed so far; the floor being built at that moment is not added.
     */
    public static List<Floor> parseBuildingCoverage(String json) {
        List<Floor> jsonFloors = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Floor floor = new Floor();
                floor.setFloorNumber(jsonObject.getInt("floor_id"));
                JSONArray jsonPolygons = jsonObject.getJSONArray("polygons");
                for (int j=0; j < jsonPolygons.length(); j++) {
                    Polygon polygon = new Polygon();
                    JSONArray jsonPoints = jsonPolygons.getJSONArray(j);
                    for (int k=0; k < jsonPoints.length(); k++) {
                        JSONArray jsonPoint = jsonPoints.getJSONArray(k);
                        double lon = jsonPoint.getDouble(0);
                        double lat = jsonPoint.getDouble(1);
                        polygon.addPoint(new GeoPoint(lon, lat, 0D));
                    }
                    floor.addRoom(polygon);
                }
                jsonFloors.add(floor);

            }
            return jsonFloors;
        } catch (JSONException e) {
            Log.alwaysError(JsonHelper.class.getClass().getSimpleName(), "cannot parse building coverage file: " + e.getMessage());
            return jsonFloors;
        }
    }

    /**
     * Parses zones in the shape written by coveragesToJsonArray. Each entry has its own try, so a
     * malformed entry or a bad date skips only that zone; an unparsable top-level string gives an
     * empty list. The type argument becomes the single entry of each zone's index list.
     */
    public static ArrayList<LogFile> parseCoverageZones(String jsonStr, final int type) {
        ArrayList<LogFile> zones = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    boolean isWifi = jsonObject.getBoolean("wifi");
                    boolean isBle = jsonObject.getBoolean("ble");

                    // Every marker must hold three numbers, read as longitude, latitude and
                    // altitude; a shorter one throws and drops the zone.
                    JSONArray markersJson = jsonObject.getJSONArray("markers");
                    ArrayList<Marker> markers = new ArrayList<>();
                    for (int k=0; k < markersJson.length(); k++) {
                        JSONArray path = markersJson.getJSONArray(k);
                        double lon = path.getDouble(0);
                        double lat = path.getDouble(1);
                        double alt = path.getDouble(2);
                        GeoPoint point = new GeoPoint(lon, lat, alt);
                        Marker marker = new Marker(point);
                        markers.add(marker);
                    }

                    String dateStr = "";
                    if (jsonObject.has("date")) {
                        dateStr = jsonObject.getString("date");
                    }
                    String kind = jsonObject.getString("type");
                    ArrayList<Integer> indices = new ArrayList<>();
                    indices.add(type);
                    LogFile logFile = new LogFile(name, markers, indices, isWifi, isBle, kind);
                    if (jsonObject.has("storeDirPath")) {
                        logFile.setDirectory(jsonObject.getString("storeDirPath"));
                    }
                    // A date that does not match yyyyMMddHHmmss throws ParseException, which drops
                    // the whole zone, not just its date.
                    if (!dateStr.isEmpty()) {
                        logFile.setDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(dateStr));
                    }
                    // Errors on uploadDate are swallowed, so a bad value only leaves the end time
                    // unset while the zone is kept.
                    try {
                        if (jsonObject.has("uploadDate")) {
                            logFile.setEndTime(jsonObject.getLong("uploadDate"));
                        }
                    } catch (Exception ignored) {

                    }

                    zones.add(logFile);
                } catch (final JSONException e) {
                    LogHelper.logError("JsonHelper", "JSONException parseCoverageJsonStr " + e.getMessage());
                } catch (final ParseException e) {
                    LogHelper.logError("JsonHelper", "JSONException cannot parse date: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (final JSONException e) {
            LogHelper.logError("JsonHelper", "JSONException parseCoverageJsonStr " + e.getMessage());
        }
        return zones;
    }

    /**
     * Clears the static Beacon, NAORegion and NaoApplication lists and the current application,
     * then creates one NaoApplication per entry, using its array index as id. The created object
     * is not kept in this method. The lists are cleared before parsing starts, so a malformed
     * string leaves them empty or partly filled.
     */
    public static void loadApplicationsJson(String json, boolean validate) {
        Beacon.list.clear();
        NAORegion.list.clear();
        NaoApplication.list.clear();
        NaoApplication.current = null;
        try {
            JSONArray jsonApplications = new JSONArray(json);
            for (int i = 0; i < jsonApplications.length(); i++) {
                JSONObject jsonObj = jsonApplications.getJSONObject(i);
                String name = jsonObj.getString("name");
                // An empty name becomes undefined, and a missing debug_key becomes an empty
                // string.
                if (name.isEmpty()) {
                    name = "undefined";
                }
                String debugKey = "";
                if (jsonObj.has("debug_key")) {
                    debugKey = jsonObj.getString("debug_key");
                }
                String serviceKey = jsonObj.getString("service_key");
                // With validate true, an entry is kept only if the app file for its debug key or
                // for its service key exists locally. If the context cannot be obtained,
                // NAOException ends the whole loop.
                if (!validate || FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getAppFilePath(debugKey))
                               || FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getAppFilePath(serviceKey))) {
                    new NaoApplication(i, name, serviceKey, debugKey);
                }
            }
        } catch (JSONException | NAOException e) {
            Log.alwaysError("JsonHelper", "Error buildDataFromApplicationsJson " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Appends only the first element of the given JSON array to the array stored at path, creating
     * the array when the file is absent, and then rewrites the whole file. For example, a file
     * holding [a] and input [b,c] gives [a,b]. Any failure, including an empty input array,
     * returns false.
     */
    public static boolean appendToJsonFile(String json, String path) {
        try {
            JSONArray array;
            if (!FileUtils.fileExists(path)) {
                array = new JSONArray();
            } else {
                array = new JSONArray(FileUtils.readFile(path));
            }
            array.put(new JSONArray(json).get(0));
            FileUtils.writeFile(array.toString(), path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the download record only when a real timestamp exists, that is not -1. An existing
     * record is updated with any value, including -1.
     */
    private static void updateCoverageTimestamp(RouteNetwork building, Survey project, long lastModified) {
        if (building.getCoverageDownload() == null && lastModified != -1) {
            building.setCoverageDownload(new BuildingCoverageDownload(building, project, lastModified));
        } else if (building.getCoverageDownload() != null) {
            building.getCoverageDownload().setLastModified(lastModified);
        }
    }

    /**
     * Creates the graph holder when missing. An existing graph keeps its own timestamp while
     * isSaveNeeded is true, so local unsaved edits are not marked as older than the server copy.
     */
    private static void updateGraphTimestamp(RouteNetwork building, long lastModified) {
        if (building.getGraph() == null) {
            building.setGraph(new SurveyGraph(building, lastModified));
        } else {
            if(!building.getGraph().isSaveNeeded()) {
                building.getGraph().setLastModified(lastModified);
            }
        }
    }

    /**
     * Finds the coverage layer for this type and either creates it or refreshes its timestamp and
     * expected log count. A -1 value coming from a missing server key is stored as it is.
     */
    private static void updateCoverageLayer(String type, Survey project, RouteNetwork building, long lastModified, int count) {
        CoverageUpload coverageLayer = building.getCoverage(type);
        if (coverageLayer == null) {
            building.addCoverage(new CoverageUpload(project, building, lastModified, count, type));
        } else {
            coverageLayer.setLastModified(lastModified);
            coverageLayer.setExpectedCount(count);
        }
    }

    /**
     * Reads payload.shipLocation (latitude, longitude, locationTimestamp) and
     * payload.shipLocationStats (heading) into an Android Location and passes it to the project's
     * onLocationUpdate. Any missing key or unparsable timestamp is caught here and the update is
     * dropped, so applyDynamicLocationJson still returns true.
     */
    private static void updateSiteDynamicLocation(Survey project, JSONObject obj){
        try {
            JSONObject dynamicLocation = obj.getJSONObject("payload");
            Location location = new Location(OSLocMeasurement.OS_LOC_DYNAMIC_LOCATION_PROVIDER);

            String timestamp = dynamicLocation.getJSONObject("shipLocation").getString("locationTimestamp");

            location.setLatitude(dynamicLocation.getJSONObject("shipLocation").getDouble("latitude"));
            location.setLongitude(dynamicLocation.getJSONObject("shipLocation").getDouble("longitude"));
            // Converts the double heading to float through BigDecimal before setting the bearing.
            location.setBearing(BigDecimal.valueOf(dynamicLocation.getJSONObject("shipLocationStats").getDouble("heading")).floatValue());
            // The Z in the pattern is a quoted literal that marks UTC, so the format reads in UTC.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            location.setTime(utcFormat.parse(timestamp).getTime());

            project.getProject().onLocationUpdate(location);
            Log.restricted("JsonHelper","updateSiteDynamicLocation >> LAT:"+location.getLatitude()+", LON:"+location.getLongitude()+
                                                                ", BEA:"+location.getBearing()+", DATE:"+location.getTime());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the life status array and, for each entry whose id is found in the pack's beacon map,
     * replaces that beacon's SensorStatus and MAC address. Each entry has its own try, so one bad
     * entry is skipped and the rest are still applied.
     */
    private static void applyLifeStatus(String json, BluespotPack pack) {
        List<BeaconDevice> beacons = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    SensorStatus sensorLifeStatus = new SensorStatus();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    int id = obj.getInt("id");
                    String mac = "";
                    if (!obj.isNull("mac_address")) {
                        // MAC addresses written with dots are converted to colons, e.g. aa.bb.cc
                        // becomes aa:bb:cc. A null MAC becomes an empty string.
                        mac = obj.getString("mac_address").replace(".", ":");
                    }
                    if (!obj.isNull("days_not_seen")) {
                        try {
                            String daysNotSeen = obj.getString("days_not_seen");
                            // days_not_seen is text with a parenthesised part; only the number
                            // before " (" is kept, e.g. "12 (x)" gives 12. Without that marker,
                            // indexOf returns -1 and substring throws; the error is caught, so the
                            // field keeps its default.
                            int days = Integer.parseInt(daysNotSeen.substring(0, daysNotSeen.indexOf(" (")));
                            sensorLifeStatus.setDaysNotSeen(days);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!obj.isNull("battery_percent")) {
                        sensorLifeStatus.setBatteryPercent(obj.getInt("battery_percent"));
                    }
                    if (!obj.isNull("hw_issue")) {
                        sensorLifeStatus.setHardwareIssue(obj.getBoolean("hw_issue"));
                    }
                    if (!obj.isNull("days_before_or_after_end_of_life")) {
                        sensorLifeStatus.setDaysToEndOfLife(obj.getInt("days_before_or_after_end_of_life"));
                    }
                    if (!obj.isNull("life_status")) {
                        // life_status is upper-cased to match a HealthLevel constant. An unknown
                        // value throws, and the whole entry is skipped.
                        sensorLifeStatus.setLifeStatus(SensorStatus.HealthLevel.valueOf(obj.getString("life_status").toUpperCase()));
                    }

                    // Empty or Unknown battery dates are ignored. Any other value must match yyyy
                    // / MM / dd with spaces around the slashes; otherwise only a warning is logged
                    // and the other fields still apply.
                    if (!obj.isNull("battery_date") && !obj.getString("battery_date").isEmpty() && !obj.getString("battery_date").equalsIgnoreCase("Unknown")) {
                        Log.restricted(JsonHelper.class.getSimpleName(), "parseLifeStatus >> " + obj.getString("battery_date"));
                        try {
                            sensorLifeStatus.setBatteryDate(new SimpleDateFormat("yyyy / MM / dd", Locale.ENGLISH).parse(obj.getString("battery_date")));
                        } catch (ParseException parseException) {
                            Log.alwaysWarn(JsonHelper.class.getSimpleName(), id + ": cannot parse life status date with new format 2");
                        }
                    }

                    // Entries whose id is not in the pack are parsed and then discarded.
                    BeaconDevice bluespot = (BeaconDevice) pack.getBeaconMap().get(id);
                    if (bluespot != null) {
                        bluespot.setSensorStatus(sensorLifeStatus);
                        bluespot.setMacAddress(mac);
                        // Only values above -1 are applied, and 0 counts as seen now. For example,
                        // 3 days gives now minus 3 × 86,400,000 = 259,200,000 ms.
                        if (sensorLifeStatus.getDaysNotSeen() > -1) {
                            bluespot.setLastSeenMillis(Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(sensorLifeStatus.getDaysNotSeen()));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed trackables together with their BSSIDs read as hexadecimal longs, in the
     * same order. The BSSID is parsed before the trackable is added, so an invalid one skips both
     * and the two lists stay aligned. For example, "1A2B" gives 6699. Entries for which
     * parseTrackable returns null are skipped.
     */
    public static BeaconEntry<ArrayList<LocationFix2>, List<Long>> parseTrackables(String jsonStr) {
        ArrayList<LocationFix2> trackables = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    LocationFix2 trackable = parseTrackable(jsonObject);
                    if (trackable != null) {
                        ids.add(Long.parseLong(trackable.getBssid(), 16));
                        trackables.add(trackable);
                    }
                } catch (final Exception e) {
                    LogHelper.logError("JsonHelper", "Issue parsing trackable: " + e.getMessage());
                }
            }
        } catch (final JSONException e) {
            LogHelper.logError("JsonHelper", "JSONException parsing trackables.json " + e.getMessage());
        }

        return new BeaconEntry<>(trackables, ids);
    }

    /**
     * Builds fresh fixes, keyed by fix id, for trackables already in the controller's store.
     * Entries whose trigger is monitoring, that lack tag_id, or that match no stored trackable are
     * skipped. Any JSON error returns null instead of a partial map, so callers must handle null.
     */
    public static Map<Integer, LocationFix2> parseTrackingTags(String jsonStr, TrackableController controller) {
        Map<Integer, LocationFix2> result = new HashMap<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("trigger") && !jsonObject.isNull("trigger") && jsonObject.getString("trigger").equalsIgnoreCase("monitoring")){
                    continue;
                }

                if (!jsonObject.has("tag_id")) {
                    continue;
                }

                LocationFix2 trackable = null;
                if (jsonObject.has("tag_id")) {
                    trackable = controller.getTrackableStore().findById(jsonObject.getInt("tag_id"));
                }

                if (trackable != null) {
                    // The fix is built from the stored trackable, and only position data comes
                    // from the feed entry.
                    LocationFix2 fix = new LocationFix2(trackable);
                    // full fix with position, zones and measurement sources
                    if (jsonObject.has("lon") && !jsonObject.isNull("lon")) {
                        // When lon is present, zone_ids, lat, alt, loc_updated_at and
                        // loc_uncertainty are also required. debug_enabled counts as on when the
                        // key merely exists, whatever its value.
                        JSONArray zonesJson = jsonObject.getJSONArray("zone_ids");
                        String[] zones = new String[zonesJson.length()];
                        for (int l=0; l<zonesJson.length(); l++) {
                            zones[l] = zonesJson.getString(l);
                        }

                        // The set keeps each measurement source once, e.g. two ble entries and one
                        // wifi entry give {ble, wifi}.
                        Set<String> measurementsSet = new HashSet<>();
                        if (jsonObject.has("measurements")) {
                            JSONArray measurements = jsonObject.getJSONArray("measurements");
                            for (int l=0; l<measurements.length(); l++) {
                                JSONObject measurement = (JSONObject) measurements.get(l);
                                String source = measurement.getString("source");
                                measurementsSet.add(source);
                            }
                        }

                        fix.updateFix(
                                jsonObject.getDouble("lon"),
                                jsonObject.getDouble("lat"),
                                jsonObject.getInt("alt"),
                                jsonObject.getString("loc_updated_at"),
                                jsonObject.getDouble("loc_uncertainty"),
                                jsonObject.has("debug_enabled"),
                                zones,
                                measurementsSet);
                    // only the update time is known
                    } else {
                        // Without a position, loc_updated_at is stored as the source id exactly as
                        // received. parseTrackable instead converts it to epoch milliseconds.
                        fix.setSourceId(jsonObject.getString("loc_updated_at"));
                    }
                    result.put(fix.getId(), fix);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Reloads the registry from its file. When items were already loaded, each reloaded trackable
     * that matches an active previous one by id takes over that trackable's source id, so the
     * stored update time survives the reload. A read failure leaves the registry unchanged.
     */
    public static void loadTrackables(ItemRegistry survey) {
        try {
            String json = FileUtils.readFile(survey.getStorePath());
            BeaconEntry<ArrayList<LocationFix2>, List<Long>> data = parseTrackables(json);

            if (survey.getItems() != null) {
                for (LocationFix2 trackable : data.first) {
                    LocationFix2 previous = survey.findById(trackable.getId());
                    if (previous != null && previous.isActive()) {
                        trackable.setSourceId(previous.getSourceId());
                    }
                }
            }

            // The ids and items come from one parseTrackables call, so they share the same order.
            survey.setIds(data.second);
            survey.setItems(data.first);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError("JsonHelper", "Cannot read the trackables.json file");
        }
    }

    /**
     * Reads the unshipped beacons file of the task's parent and copies fields from the first entry
     * whose label equals the task's directory, ignoring case. Does nothing when the directory is
     * null. Any read or parse error returns quietly, and fields already copied stay set.
     */
    public static void applyTrackableAttributes(FileCheckTask existingTrackable) {
        if(existingTrackable.getDirectory() == null) {
            return;
        }

        try {
            String json = FileUtils.readFile(StoragePaths.unshippedBeaconsPath(existingTrackable.getParent()));
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.has("label")) {
                    continue;
                }

                String tid = jsonObject.getString("label");
                if (tid.equalsIgnoreCase(existingTrackable.getDirectory())) {
                    if (jsonObject.has("id")) {
                        existingTrackable.setId(jsonObject.getInt("id"));
                    }
                    if (jsonObject.has("babid")) {
                        existingTrackable.setBabId(jsonObject.getLong("babid"));
                    }
                    if (jsonObject.has("babid_hex")) {
                        existingTrackable.setBabIdHex(jsonObject.getString("babid_hex"));
                    }
                    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                        existingTrackable.setName(jsonObject.getString("name"));
                    }
                    if (jsonObject.has("mac_address") && !jsonObject.isNull("mac_address")) {
                        existingTrackable.setMac(jsonObject.getString("mac_address").replace(".", ":"));
                    }
                    if (jsonObject.has("uuid")) {
                        // Dashes are removed from the UUID, e.g. ab-cd becomes abcd.
                        existingTrackable.setUuid(jsonObject.getString("uuid").replace("-", ""));
                    }
                    if (jsonObject.has("days_not_seen") && !jsonObject.isNull("days_not_seen")) {
                        existingTrackable.setDaysNotSeen(jsonObject.getInt("days_not_seen"));
                    }
                    if (jsonObject.has("battery_percent") && !jsonObject.isNull("battery_percent")) {
                        existingTrackable.setBatteryPercent(jsonObject.getInt("battery_percent"));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replays a delta written by toDeltaJsonArray onto the pack while holding the beacon-list
     * lock. Deleted stubs move the matching beacons into the removed list. Other entries are
     * parsed and either merged into the live beacon with the same number or appended. Each entry
     * has its own try, so one bad entry is skipped.
     */
    public static void applyBluespotDelta(BluespotPack bluespotPack, String deltaStr){
        synchronized (bluespotPack.getBeacons()) {
            List<BeaconDevice> list = bluespotPack.getBeacons();
            List<BeaconDevice> removed = bluespotPack.getRemovedBeacons();
            try {
                JSONArray delta = new JSONArray(deltaStr);
                for (int i=0; i < delta.length(); i++) {
                    try {
                        JSONObject obj = delta.getJSONObject(i);
                        boolean deleted = false;
                        // A missing deleted key counts as false.
                        try {
                            deleted = obj.getBoolean("deleted");
                        } catch (JSONException ignored) {
                        }
                        if (deleted) {
                            int bluespotNumber = obj.getInt("number");
                            // A beacon already in the removed list is not added to it a second
                            // time. removeAll then drops from the live list every beacon that
                            // appears in the removed list.
                            for (BeaconDevice oldBluespot : list) {
                                if (oldBluespot.getNumber() == bluespotNumber) {
                                    BeaconDevice removedBluespot = bluespotPack.findRemovedById(oldBluespot.getNumber());
                                    if (removedBluespot == null) {
                                        removed.add(oldBluespot);
                                    }
                                }
                            }
                            list.removeAll(removed);
                        } else {
                            BeaconDevice bluespot = parseBluespot(obj);

                            boolean added = false;
                            try {
                                added = obj.getBoolean("added");
                            } catch (JSONException ignored) {
                            }

                            boolean modified = false;
                            try {
                                modified = obj.getBoolean("modified");
                            } catch (JSONException ignored) {
                            }

                            try {
                                if (obj.has("replacedLabel")) {
                                    bluespot.setReplacedLabel(obj.getString("replacedLabel"));
                                }
                            } catch (JSONException ignored) {
                            }

                            // When lifestatus_modified is true, the parsed beacon's sensor status
                            // is replaced by one holding only the new_batteries_at date. A missing
                            // flag throws here; the error is only logged and the flag stays false.
                            boolean lifeStatusModified = false;
                            try {
                                lifeStatusModified = obj.getBoolean("lifestatus_modified");
                                bluespot.setLifeStatusModified(lifeStatusModified);
                                if (lifeStatusModified) {
                                    SensorStatus sensorLifeStatus = new SensorStatus();
                                    sensorLifeStatus.setBatteryDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).parse(obj.getString("new_batteries_at")));
                                    bluespot.setSensorStatus(sensorLifeStatus);
                                }
                            } catch (Exception ex) {
                                Log.alwaysError(JsonHelper.class.getSimpleName(), ex.getMessage());
                            }

                            bluespot.setAdded(added);
                            int bluespotNumber = bluespot.getNumber();
                            // Only the presence of encryption_enabled_at is checked; its value is
                            // not read.
                            if (obj.has("encryption_enabled_at")){
                                bluespot.setEncryptionEnabled(true);
                            }
                            boolean isForUpdate = false;
                            // Matches by number. After mergeFrom, the modified and life-status
                            // flags from this entry are set directly on the existing beacon, and
                            // the loop stops at the first match.
                            for (BeaconDevice oldBluespot : list) {
                                if (oldBluespot.getNumber() == bluespotNumber) {
                                    oldBluespot.mergeFrom(bluespot);
                                    oldBluespot.setModified(modified);
                                    oldBluespot.setLifeStatusModified(lifeStatusModified);
                                    isForUpdate = true;
                                    break;
                                }
                            }

                            // A number not found in the live list is appended as a new beacon,
                            // including the default 0 used when the number was left out of the
                            // delta.
                            if (!isForUpdate) {
                                list.add(bluespot);
                            }
                        }

                    } catch (final JSONException e) {
                        LogHelper.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
                    }
                }
            } catch (final JSONException e) {
                LogHelper.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
            }
        }
    }

    /**
     * Each entry is parsed on its own, so a JSONException, e.g. a missing lon, lat or alt, skips
     * only that beacon. A bad top-level string gives an empty list.
     */
    public static ArrayList<BeaconDevice> parseBluespots(String jsonStr) {
        ArrayList<BeaconDevice> bluespots = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i < jsonArray.length(); i++) {
                try{
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    bluespots.add(parseBluespot(jsonObject));
                } catch (final JSONException e) {
                    LogHelper.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
                }
            }
        } catch (final JSONException e) {
            LogHelper.logError("JsonHelper", "JSONException parseBluespotsJsonStr " + e.getMessage());
        }

        return bluespots;
    }

    /**
     * The order matters: the base file sets the beacon list, life status is then attached to those
     * beacons by id, and the delta last merges, adds or removes on top. If reading the base or
     * life status file fails, the load stops there and the delta is not applied.
     */
    public static void loadBluespots(BluespotPack bluespotPack) {
        try {
            bluespotPack.setBeacons(parseBluespots(FileUtils.readFile(bluespotPack.getStorePath())));
            applyLifeStatus(FileUtils.readFile(StoragePaths.lifeStatusPath(bluespotPack)), bluespotPack);
            String deltaPath = bluespotPack.getDeltaPath();
            if (FileUtils.fileExists(deltaPath)) {
                applyBluespotDelta(bluespotPack, FileUtils.readFile(deltaPath));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a deployment from its JSON: label, description and category, then a sync task for each
     * layer, and, for categories above 1, its buildings with their levels, graph and coverage
     * layers. Point, line and both map layers are reused with their timestamp reset to -1 when
     * they exist, and created with -1 when they do not.
     */
    public static void applyBuildingJson(Survey project, JSONObject obj) {
        try {
            // If dbbuild_status or status is missing, the rest of this block is skipped and the
            // layer setup below still runs.
            project.setLabel(obj.getString("dbbuild_status"));
            project.setDescription(null);
            project.setCategoryByName(obj.getString("status"));
        } catch(final Exception e){

        }

        if (project.getPointLayer() == null) {
            project.setPointLayer(new CollectionTask(project, -1));
        } else {
            if (project.getPointLayer() != null) {
                project.getPointLayer().setLastModified(-1);
            }
        }

        if (project.getLineLayer() == null) {
            project.setLineLayer(new ItemRegistry(project.getProject(), -1));
        } else {
            project.getLineLayer().setLastModified(-1);
        }

        // Label, polygon and pdb layers are only created when missing; existing ones are not
        // reset.
        if (project.getLabelLayer() == null) {
            project.setLabelLayer(new ZoneTask(project.getProject().existsLocally(), project.getId(), -1));
        }

        if (project.getOfflineMap() == null) {
            project.setOfflineMap(new NaoAppSyncTask(project, AppSession.Environment2.PRODUCTION, -1));
        } else {
            project.getOfflineMap().setLastModified(-1);
        }

        if(project.getOnlineMap() == null){
            project.setOnlineMap(new NaoAppSyncTask(project, AppSession.Environment2.BETA, -1));
        } else {
            project.getOnlineMap().setLastModified(-1);
        }

        if(project.getPolygonLayer() == null){
            project.setPolygonLayer(new ReplacedLabelCheck(project));
        }

        if(project.getPdbLayer() == null){
            project.setPdbLayer(new TagBoxRegistry(project, -1));
        }


        // Buildings are read only when the category is above 1. Lower categories keep their
        // existing measurement list.
        if(project.getCategory() > 1) {
            List<RouteNetwork> buildings = new ArrayList<>();
            try {
                final JSONArray buildingsJson = obj.getJSONArray("buildings");
                for (int k = 0; k < buildingsJson.length(); k++) {
                    final JSONObject buildingJson = buildingsJson.getJSONObject(k);
                    // A building already known by id is reused as it is, so its levels are not
                    // rebuilt; only its timestamps, coverage layers and beacon pack are refreshed
                    // below.
                    RouteNetwork building = project.findMeasurement(buildingJson.getInt("id"));

                    if (building == null) {
                        building = new RouteNetwork();
                        building.setId(buildingJson.getInt("id"));
                        building.setName(buildingJson.getString("name"));
                        final List<LevelNode> levels = new ArrayList<>();
                        final JSONArray levelsJson = buildingJson.getJSONArray("floors");
                        for (int j = 0; j < levelsJson.length(); j++) {
                            final JSONObject levelJson = levelsJson.getJSONObject(j);
                            LevelNode level = new LevelNode();
                            level.setId(levelJson.getInt("id"));
                            level.setName(levelJson.getString("name"));
                            level.setFloorNumber(levelJson.getInt("level_number"));
                            level.setOffset(levelJson.getDouble("relative_altitude"));
                            level.setBuilding(building);

                            // ext, blueprint_modified_at, blueprint_url and blueprint_json_url are
                            // all required. A missing key throws out of the whole buildings loop;
                            // buildings finished before it are still stored by setMeasurements.
                            String ext = levelJson.getString("ext");
                            long blueprintMapModified = levelJson.getLong("blueprint_modified_at");
                            String blueprintMapDownloadLink = levelJson.getString("blueprint_url");

                            String blueprintJsonDownloadLink = levelJson.getString("blueprint_json_url");
                            // A JSON null comes back from getString as the text null, so the check
                            // compares against that text.
                            if (blueprintJsonDownloadLink != null && !blueprintJsonDownloadLink.equalsIgnoreCase("null")){
                                RouteFile outdoor = new RouteFile(level, blueprintJsonDownloadLink, blueprintMapModified);
                                level.setOutdoorBridge(outdoor);
                            }

                            // An image floor plan also needs an extension other than null. Its
                            // georeference uses georeference_modified_at and the pixel size from
                            // blueprint_width and blueprint_height.
                            if (blueprintMapDownloadLink != null && !blueprintMapDownloadLink.equalsIgnoreCase("null")) {
                                if (!ext.equalsIgnoreCase("null")) {
                                    final CalibratedMapLayer floorplan = new CalibratedMapLayer(level, blueprintMapDownloadLink, blueprintMapModified, ext);
                                    long georeferenceModified = levelJson.getLong("georeference_modified_at");
                                    final WorldFileGeoreference wld = new WorldFileGeoreference(floorplan, georeferenceModified,
                                            levelJson.getInt("blueprint_width"), levelJson.getInt("blueprint_height"));
                                    floorplan.setGeoreference(wld);
                                    level.setIndoorBridge(floorplan);
                                }
                            }

                            // A level with neither an outdoor nor an indoor bridge is dropped from
                            // the building.
                            if (level.hasBridge()) {
                                levels.add(level);
                            }
                        }

                        building.setLevels(levels);
                        building.setSurvey(project);
                    }

                    long graphLastModified = -1;
                    try {
                        // graph_modified_at is read from the deployment object, not the building
                        // object, so every building in the deployment gets the same value, or -1
                        // when absent.
                        graphLastModified = obj.getLong("graph_modified_at");
                    } catch (JSONException ignored) {
                    }

                    updateGraphTimestamp(building, graphLastModified);

                    // Four coverage types map to server key prefixes. Each prefix plus
                    // _modified_at or _nb_logs gives the timestamp and the expected log count,
                    // e.g. constit_coverage_modified_at. These keys are also read from the
                    // deployment object, and a missing one becomes -1.
                    HashMap<String, String> coverageMaps = new HashMap<String, String>() {{
                        put(LogFile.TYPE_CONSTITUTIVE,"constit_coverage");
                        put(LogFile.TYPE_EVALUATION,"eval_coverage");
                        put(LogFile.TRACKING_PREFIX+ LogFile.TYPE_CONSTITUTIVE,"tracking_constit_coverage");
                        put(LogFile.TRACKING_PREFIX+LogFile.TYPE_EVALUATION,"tracking_eval_coverage");
                    }};

                    for (String key : coverageMaps.keySet()) {
                        long lastModified = -1;
                        int logCount = -1;
                        try {
                            lastModified = obj.getLong(coverageMaps.get(key)+"_modified_at");
                        } catch (JSONException ignored) {
                        }
                        try {
                            logCount = obj.getInt(coverageMaps.get(key)+"_nb_logs");
                        } catch (JSONException ignored) {
                        }

                        updateCoverageLayer(key, project, building, lastModified, logCount);
                    }

                    long coverageModified = -1;
                    try {
                        // Unlike the graph and coverage-layer values, coverage_modified_at is read
                        // from the building object.
                        coverageModified = buildingJson.getLong("coverage_modified_at");
                    } catch (JSONException ignored) {
                    }

                    updateCoverageTimestamp(building, project, coverageModified);

                    // The beacon pack is created or reset to timestamp -1.
                    if (building.getBluespotPack() == null) {
                        building.setBluespotPack(new BluespotPack(building, -1));
                    } else {
                        building.getBluespotPack().setLastModified(-1);
                    }

                    buildings.add(building);
                }
            }
            catch(final JSONException ignored) {}

            project.setMeasurements(buildings);
        }
    }

    /**
     * Base zones come first, then the delta zones that markAsPending marks. clearPending runs
     * after both reads and before setLogFiles. An IOException on either file leaves the coverage
     * unchanged.
     */
    public static void loadCoverageFile(CoverageUpload coverage) {
        try {
            ArrayList<LogFile> logFiles = parseCoverageZones(FileUtils.readFile(coverage.getStorePath()), coverage.getPack().getId());
            if (FileUtils.fileExists(StoragePaths.coverageDeltaPath(coverage))) {
                logFiles.addAll(coverage.markAsPending(parseCoverageZones(FileUtils.readFile(StoragePaths.coverageDeltaPath(coverage)), coverage.getPack().getId())));
            }
            coverage.clearPending();
            coverage.setLogFiles(logFiles);
        } catch (IOException ignored) {
        }
    }

    /**
     * The graph is reset first. Any error stops reading and keeps whatever nodes and edges were
     * added so far. Altitudes come from the levels of the MissionManager, not from the file, so the
     * z, n and alt values written by graphToJson are not read.
     */
    public static void loadGraph(SurveyGraph graph) {
        // Builds a level-id to altitude table from every mission's levels before reading, since
        // the file gives edges only level ids and no altitudes.
        graph.initLists();
        HashMap<Integer, Double> altitudes = new HashMap<>();
        for (RouteNetwork building : MissionManager.getInstance().getMissions()) {
            for (LevelNode level : (List<LevelNode>) building.getLevels()) {
                altitudes.put(level.getId(), level.getAltitude());
            }
        }
        // Nodes are indexed by their id as text, so edges find them whether the id was stored as a
        // number or a string.
        HashMap<String, Vertex> nodes = new HashMap<>();
        try {
            JSONObject jsonGraph = new JSONObject(FileUtils.readFile(graph.getStorePath()));
            graph.setIndex(jsonGraph.getInt("id"));
            JSONArray nodesJson = jsonGraph.getJSONArray("n");
            for (int i = 0; i < nodesJson.length(); i++) {
                JSONObject nodeJson = (JSONObject) nodesJson.get(i);
                double mx = nodeJson.getDouble("mx");
                double my = nodeJson.getDouble("my");
                GeoPoint position = new GeoPoint(mx, my, 0.0);
                Vertex node = new Vertex(position, String.valueOf(nodeJson.get("id")));
                graph.addNode(node);
                nodes.put(String.valueOf(nodeJson.get("id")), node);
            }
            JSONArray datedJson = jsonGraph.getJSONArray("d");
            for (int i = 0; i < datedJson.length(); i++) {
                JSONArray levelsJson = ((JSONObject) datedJson.get(i)).getJSONArray("lvl");
                for (int j = 0; j < levelsJson.length(); j++) {
                    JSONObject levelJson = (JSONObject) levelsJson.get(j);
                    // The level id becomes the node's level id. It must match one of the missions'
                    // levels, because unboxing a null altitude throws and ends the read.
                    Integer levelId = Integer.valueOf(levelJson.getString("id"));
                    int levelNumber = levelId;
                    double altitude = altitudes.get(levelId);
                    JSONArray edgesJson = levelJson.getJSONArray("l");
                    for (int k = 0; k < edgesJson.length(); k++) {
                        JSONObject edgeJson = (JSONObject) edgesJson.get(k);
                        Vertex from = nodes.get(String.valueOf(edgeJson.get("n1")));
                        Vertex to = nodes.get(String.valueOf(edgeJson.get("n2")));
                        // Both ends of every edge take this level's altitude and id, so a node
                        // used on several levels keeps the last level read.
                        from.setAltitude(altitude);
                        to.setAltitude(altitude);
                        from.setLevelId(levelNumber);
                        to.setLevelId(levelNumber);
                        // An absent nao gives -1 and an absent t gives type code 0.
                        int naoArea = edgeJson.has("nao") ? edgeJson.getInt("nao") : -1;
                        graph.addEdge(from, to, Edge.EdgeType.fromCode(edgeJson.has("t") ? edgeJson.getInt("t") : 0),
                                String.valueOf(edgeJson.get("id")), naoArea);
                    }
                }
            }
            JSONArray classesJson = jsonGraph.getJSONArray("cl");
            for (int i = 0; i < classesJson.length(); i++) {
                JSONObject edgeJson = (JSONObject) classesJson.get(i);
                Vertex from = nodes.get(String.valueOf(edgeJson.get("n1")));
                Vertex to = nodes.get(String.valueOf(edgeJson.get("n2")));
                // Cross-level edges set each end's own level and altitude from f1 and f2. Without
                // those keys the ends keep what the level edges gave them. An absent t here
                // defaults to code 3.
                if (edgeJson.has("f1") && edgeJson.has("f2")) {
                    Integer fromLevel = Integer.valueOf(edgeJson.getString("f1"));
                    int fromLevelId = fromLevel;
                    Integer toLevel = Integer.valueOf(edgeJson.getString("f2"));
                    int toLevelId = toLevel;
                    from.setLevelId(fromLevelId);
                    from.setAltitude(altitudes.get(fromLevel));
                    to.setLevelId(toLevelId);
                    to.setAltitude(altitudes.get(toLevel));
                }
                graph.addEdge(from, to, Edge.EdgeType.fromCode(edgeJson.has("t") ? edgeJson.getInt("t") : 3),
                        String.valueOf(edgeJson.get("id")), Edge.NaoArea.UNKNOWN.code);
            }
        } catch (Exception e) {
            LogHelper.logError("JsonHelper", "Error while reading Graph JSON file" + e.getMessage());
        }
    }

    /**
     * Returns false only when the text is not a JSON object; errors inside applyBuildingJson are
     * handled there.
     */
    public static boolean applyProjectJson(Survey project, String jsonText) {
        try {
            JSONObject obj = new JSONObject(jsonText);
            applyBuildingJson(project, obj);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true even when the payload lacks the location keys, because
     * updateSiteDynamicLocation swallows those errors.
     */
    public static boolean applyDynamicLocationJson(Survey project, String jsonText) {
        try {
            JSONObject obj = new JSONObject(jsonText);
            updateSiteDynamicLocation(project, obj);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only lon, lat and alt are required; a missing one throws JSONException to the caller. Every
     * other field has its own try and falls back to a default (0, null, empty, false or unknown)
     * after a warning, so partial server records still produce a beacon.
     */
    protected static BeaconDevice parseBluespot(JSONObject jsonObject) throws JSONException {
        int number = 0;
        int id = 0;
        int beaconId = 0;
        Long babId = null;
        String label = "";
        BeaconId advId = null;
        BeaconId customAdvId = null;
        ArrayList<String> tags = new ArrayList<>();
        boolean is_beacon = false;
        boolean is_dongle = false;
        boolean is_ble_listener= false;
        String provider = "unknown";
        String hardwareModel = "";
        String comment = "";

        try {
            number = jsonObject.getInt("number");
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot number");
        };

        try {
            id = jsonObject.getInt("id");
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot id");
        };

        try {
            beaconId = jsonObject.getInt("beacon_id");
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot beacon_id");
        };

        try {
            babId = jsonObject.getLong("babid");
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot babid");
        };

        double lon = jsonObject.getDouble("lon");
        double lat = jsonObject.getDouble("lat");
        double alt = jsonObject.getDouble("alt");

        try {
            label = jsonObject.getString("label");
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot label");
        };

        // A label sent as JSON null arrives as the text null and is cleared to empty.
        if (label.equalsIgnoreCase("null")) label = "";

        try {
            if (!jsonObject.isNull("custom_adv_id")) {
                customAdvId = new BeaconId(jsonObject.getString("custom_adv_id"));
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot custom adv id");
        };

        try {
            if (!jsonObject.isNull("adv_id")) {
                advId = new BeaconId(jsonObject.getString("adv_id"));
            }
            // adv_id_full, written by toDeltaJsonArray, overrides adv_id when both are present.
            if (!jsonObject.isNull("adv_id_full")) {
                advId = new BeaconId(jsonObject.getString("adv_id_full"));
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "cannot parse bluespot adv id");
        };

        try {
            if (!jsonObject.isNull("comment")) {
                comment = jsonObject.getString("comment");
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "comment");
        };

        try {
            if (!jsonObject.isNull("tags")) {
                JSONArray tagsArray = jsonObject.getJSONArray("tags");
                for (int i = 0; i < tagsArray.length(); i++) {
                    tags.add(tagsArray.getString(i));
                }
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "tags");
        };

        try {
            if (!jsonObject.isNull("is_beacon")) {
                is_beacon = jsonObject.getBoolean("is_beacon");
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "is_beacon");
        };

        try {
            if (!jsonObject.isNull("is_dongle")) {
                is_dongle = jsonObject.getBoolean("is_dongle");
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "is_dongle");
        };

        try {
            if (!jsonObject.isNull("is_ble_listener")) {
                is_ble_listener = jsonObject.getBoolean("is_ble_listener");
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "is_ble_listener");
        };

        try {
            if (!jsonObject.isNull("provider")) {
                provider = jsonObject.getString("provider");
            } else provider = "unknown";
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "provider");
        };

        try {
            if (!jsonObject.isNull("hardware_model_code")) {
                hardwareModel = jsonObject.getString("hardware_model_code");
            }
        } catch(Exception e){
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "hardware_model_code");
        };
        // babId stays null when babid was missing or unreadable.
        BeaconDevice device = new BeaconDevice(babId,lon,lat,alt);
        device.setId(id);
        device.setBeaconId(beaconId);
        device.setLabel(label);
        device.setNumber(number);
        device.setAdvId(advId);
        device.setCustomAdvId(customAdvId);
        device.setTags(tags);
        device.setComment(comment);
        device.setBeacon(is_beacon);
        device.setBleListener(is_ble_listener);
        device.setDongle(is_dongle);
        device.setProvider(provider);
        device.setHardwareModel(hardwareModel);
        return device;
    }

    /**
     * Every key except service_key is required, and any failure returns null. A missing
     * service_key becomes an empty string. modes must be an array of strings, kept in their order.
     */
    public static TagBox parseServiceConfig(String jsonText) {
        try {
            JSONObject obj = new JSONObject(jsonText);
            JSONArray modes = obj.getJSONArray("modes");
            ArrayList<String> modeArray = new ArrayList<>();
            for (int x = 0; x < modes.length(); x += 1) {
                modeArray.add(modes.getString(x));
            }
            return new TagBox(
                obj.getString("base_url"),
                obj.getLong("site_id"),
                obj.getString("delegate_password"),
                obj.getLong("nao_application_id"),
                obj.getString("distribution_url"),
                obj.optString("service_key", ""),
                modeArray
                );
        } catch (Exception ex) {
            return null;
        }

    }

    public static boolean applySiteJson(Survey project, String jsonText) {
        return applyProjectJson(project, jsonText);
    }

    public static TagBox parseQrConfig(String jsonText) {
        return parseServiceConfig(jsonText);
    }

    /**
     * Parses the user first, then the sites. Because && stops at the first false, the global site
     * list is not reset when the user part fails.
     */
    public static boolean parseAuthResponse(String jsonText) {
        try {
            JSONObject obj = new JSONObject(jsonText);
            return parseUser(obj) && parseSites(obj);
        } catch (JSONException e) {
            LogHelper.logError("JsonHelper", "Can not parse authen response");
            return false;
        }
    }

    /**
     * id, name and remember_token are required, and a missing one returns false without touching
     * the settings.
     */
    private static boolean parseUser(JSONObject response) {
        boolean isSuccess = false;
        try {
            int id = response.getInt("id");
            String username = response.getString("name");
            Log.restricted("parseJsonUser", "Logger user " + username);
            String remember_token = response.getString("remember_token");
            boolean isAdmin = false;
            try {
                isAdmin = response.getBoolean("admin");
            } catch (JSONException ignored) {
            }// no admin field by default

            // The settings server config is replaced before its expiration is set.
            SettingsHolder.getInstance().setServerConfig(new ServerConfig(id, username, remember_token, isAdmin));
            // expiration is optional too: an account without it has no end date.
            SettingsHolder.getInstance().getServerConfig().setExpiration(response.optString("expiration", null));
            isSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Maps each old label to its replacement label. All four keys must be present in every entry;
     * a missing one throws out of the loop, so entries read before it are kept and later ones are
     * skipped.
     */
    public static Map<String, String> parseBeaconReplacements(String jsonStr) {
        Map<String, String> replacements = new HashMap<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            final int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                final String old_label = jsonObject.getString("old_label");
                final String new_label = jsonObject.getString("new_label");
                final String date = jsonObject.getString("date");
                final int physical_beacon_id = jsonObject.getInt("physical_beacon_id");

                // A later entry with the same old label overwrites an earlier one.
                replacements.put(old_label, new_label);
            }
        } catch (final JSONException e) {
            LogHelper.logError("JsonHelper", "JSONException parseBluespotReplacementsJsonStr " + e.getMessage());
        }

        return replacements;
    }

    public static void loadBeaconReplacements(ReplacedLabelCheck survey) {
        try {
            String json = FileUtils.readFile(survey.getStorePath());
            survey.setReplacements(parseBeaconReplacements(json));

        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError("JsonHelper", "Cannot read the beacon_replacements.json file");
        }
    }

    /**
     * Each row is an array [id, label, mac]. The id goes through Long.decode, so both decimal and
     * 0x hex work, e.g. "0x1F" gives 31. Rows are keyed by label, so a later duplicate wins. A
     * JSON error stops the loop and keeps the rows read before it.
     */
    public static CollectionTask.ItemMap parseShippedBluespotLabels(String jsonStr) {
        CollectionTask.ItemMap labels = new CollectionTask.ItemMap();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            final int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONArray line = new JSONArray(jsonArray.get(i).toString());
                final String label = line.get(1).toString();
                final Long bid = Long.decode(line.get(0).toString());
                final String mac = line.get(2).toString().replace(".", ":");

                labels.put(label, new BeaconEntry<>(bid, mac));
            }
        } catch (JSONException e) {
            LogHelper.logError("JsonHelper", "JSONException parseShippedBluespotLabelsJsonStr " + e.getMessage());
        }

        return labels;
    }

    public static void loadShippedBluespots(CollectionTask survey) {
        try {
            String json = FileUtils.readFile(survey.getStorePath());
            survey.setItems(parseShippedBluespotLabels(json));

        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError("JsonHelper", "Cannot read the shipped_bluespots.json file");
        }
    }

    /**
     * Geofences that parseGeofence rejects are skipped, and a bad top-level string gives an empty
     * list.
     */
    private static ArrayList<Geofence> parseGeofences(String jsonStr) {
        ArrayList<Geofence> pack = new ArrayList<>();
        try {
            JSONArray geofences = new JSONArray(jsonStr);
            for (int i=0; i<geofences.length(); i++) {
                Geofence zone = parseGeofence(geofences.getJSONObject(i));
                if(zone != null) {
                    pack.add(zone);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pack;
    }

    /**
     * All keys are required; a missing one logs and returns null. The alt value becomes the third
     * coordinate of every polygon point.
     */
    private static Geofence parseGeofence(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");
            String name = jsonObject.getString("name");
            int buildingId = jsonObject.getInt("building_id");
            // site_id is read only to require its presence; its value is not used.
            jsonObject.getInt("site_id");
            int color = Polygon.parseColor(jsonObject.getString("color"));
            String type = jsonObject.getString("category");
            double floor = jsonObject.getDouble("alt");
            Polygon polygon = new Polygon();
            JSONArray polygonArray = jsonObject.getJSONArray("polygon");
            for (int i = 0; i < polygonArray.length(); i++) {
                JSONArray point = polygonArray.getJSONArray(i);
                double lon = point.getDouble(0);
                double lat = point.getDouble(1);
                GeoPoint coord = new GeoPoint(lon, lat, floor);
                polygon.addPoint(coord);
            }

            return new Geofence(id, name, buildingId, polygon, color, type);
        }
        catch (JSONException e) {
            LogHelper.logError(JsonHelper.class.getSimpleName(), "cannot parse geofence from zones " + e.getMessage());
            return null;
        }
    }

    public static void loadGeofencePack(ZoneTask project) {
        try {
            String json = FileUtils.readFile(project.getStorePath());
            project.setGeofences(parseGeofences(json));

        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError(JsonHelper.class.getSimpleName(), "Cannot read " + project.getStorePath());
        }
    }

    /**
     * Reads a floor's room polygons, each an array [points, level, name, optional description],
     * and sets the map origin to the bounding box of their points. Does nothing when the file is
     * absent; otherwise the map's existing polygons are cleared first.
     */
    public static void loadFloorPolygons(RouteFile map) {
        try {
            if(!FileUtils.fileExists(map.getStorePath())){
                return;
            }
            map.clearPoints();
            String json = FileUtils.readFile(map.getStorePath());
            JSONObject fLayer = new JSONObject(json);
            JSONArray polygons = fLayer.getJSONArray("polygons");
            // The start values lie far outside valid degree ranges, so the first qualifying point
            // replaces them. If no point qualifies, the box keeps these values.
            double maxLongitude = -10000, maxLatitude = -10000, minLongitude = 10000, minLatitude = 10000;
            for (int i = 0; i < polygons.length(); i++) {
                try {
                    JSONArray pJson = polygons.getJSONArray(i);
                    JSONArray pointsArray = pJson.getJSONArray(0);
                    Integer level = pJson.getInt(1);
                    String name = pJson.getString(2);
                    String description = null;
                    try {
                        description = pJson.getString(3);
                    } catch (Exception ignored) {

                    }

                    Polygon polygon = new Polygon(name, description, level);

                    for (int p = 0; p < pointsArray.length(); p++) {
                        JSONArray pointArray = pointsArray.getJSONArray(p);

                        double lon = pointArray.getDouble(0);
                        double lat = pointArray.getDouble(1);
                        // Points take the altitude of the map's level, not a value from the file.
                        GeoPoint point = new GeoPoint(lon, lat, map.getLevel().getAltitude());
                        polygon.addPoint(point);
                        // A point widens the bounds only once the polygon's getMaxDistance exceeds
                        // 1.
                        if(polygon.getMaxDistance() > 1) {
                            if (lon < minLongitude) minLongitude = lon;
                            if (lon > maxLongitude) maxLongitude = lon;
                            if (lat < minLatitude) minLatitude = lat;
                            if (lat > maxLatitude) maxLatitude = lat;
                        }
                    }

                    polygon.closePolygon();

                    // A polygon with a level is kept only if its computed area exceeds 0.1, and
                    // its centroid is computed after it is added. Polygons without a level are
                    // logged and dropped. A polygon that fails to parse is skipped without a log.
                    if (polygon.getLevel() != null) {
                        polygon.computeArea();

                        if (polygon.getArea() > 0.1) {
                            map.addPoint(polygon);
                            polygon.computeCentroid();
                        }
                    } else {
                        LogHelper.logWarning("JsonHelper", "Cannot add polygon " + polygon.getName() + " (" + polygon.getPoints().size() + " pts)");
                    }

                } catch(final Exception e){

                }

            }
            BoundingBox origin = new BoundingBox(minLongitude, maxLongitude, minLatitude, maxLatitude);
            map.setOrigin(origin);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError("JsonHelper", "Cannot read the floor.psjson file");
        }
        catch (final JSONException e) {
            LogHelper.logError("JsonHelper", "Cannot read the floor.psjson file");
            e.printStackTrace();
        }

    }

    /**
     * Reads back the file written from beaconBoxStateToJson and applies it to the box. Control
     * results apply only to beacons still PENDING: an error key sets ERROR with that message,
     * otherwise VALID. Activation applies only to beacons not yet activated. Each changed beacon
     * is passed to addItem. Any error stops the rest and is logged.
     */
    public static void applyBeaconBoxState(TrackingRecord beaconBox) {
        try {
            if (FileUtils.fileExists(beaconBox.getCodePath())) {
                String json =  FileUtils.readFile(beaconBox.getCodePath());
                JSONObject root = new JSONObject(json);

                JSONObject beaconObject = root.getJSONObject("beacon_box");
                if (beaconObject.has("controlled_beacons")) {
                    JSONArray controlledBeacons = beaconObject.getJSONArray("controlled_beacons");
                    for (int i=0; i<controlledBeacons.length(); i++) {
                        JSONObject jsonBeacon = controlledBeacons.getJSONObject(i);
                        StatusRecord beacon = beaconBox.getBeacon(jsonBeacon.getLong("id"));
                        if(beacon.getStatus() == Device.TagStatus.PENDING) {

                            if(jsonBeacon.has("error")){
                                beacon.setStatus(Device.TagStatus.ERROR);
                                beacon.setErrorMessage(jsonBeacon.getString("error"));
                            } else {
                                beacon.setStatus(Device.TagStatus.VALID);
                            }

                            beaconBox.addItem(beacon);
                        }
                    }
                }

                if (beaconObject.has("activated_beacons")) {
                    JSONArray activatedBeacons = beaconObject.getJSONArray("activated_beacons");
                    for (int i=0; i<activatedBeacons.length(); i++) {
                        JSONObject jsonBeacon = activatedBeacons.getJSONObject(i);
                        StatusRecord beacon = beaconBox.getBeacon(jsonBeacon.getLong("id"));
                        if(!beacon.isActivated()){
                            beacon.setActivated(true);
                            beaconBox.addItem(beacon);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.alwaysError("JsonHelper", "[QC] JsonHelper >> updateTagBoxPackWith: " + e.getMessage());
        }
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array; e.g. {} and [] pass, while
     * a bare number or plain text fails.
     */
    public static boolean isValidJson(String jsonText){

        try {
            new JSONObject(jsonText);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonText);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on any failure instead of throwing.
     */
    public static AppSession.StatusSummary tryParseStatusSummary(String jsonText){
        try {
            return parseStatusSummary(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a status summary. Optional sections are read only when their key exists. Inside a
     * present section, missing inner keys throw, and the whole summary becomes null.
     */
    public static  AppSession.StatusSummary parseStatusSummary(String jsonText) {
        boolean analyticsEnabledAuto = false;
        boolean isBeaconMonitoringEnable = false;
        long date = 0;
        int sitesCount = 0;
        int beaconsCount = 0;
        int regionsCount = 0;
        int regionsWithBeaconsCount = 0;
        int alertsCount = 0;
        List<AppSession.PdbInfo> pdbs = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(jsonText);

            try {
                date = obj.getLong("date");
            } catch (Exception ignored) { // maybe it's a string
                try {
                    date = Long.parseLong(obj.getString("date"));
                } catch (Exception ignored1) { // maybe it's missing

                }
            }

            if (obj.has("sites")) {
                JSONArray sites = obj.getJSONArray("sites");
                sitesCount = sites.length();
            }

            // Counts only alerts with is_on true; e.g. three alerts with two on give 2.
            if (obj.has("alerts")) {
                JSONArray alerts = obj.getJSONArray("alerts");
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = (JSONObject) alerts.get(i);
                    if (alert.getBoolean("is_on")) {
                        alertsCount++;
                    }
                }
            }

            // Counts all regions and, separately, those whose beacons array is non-empty; e.g.
            // four regions with one empty beacons array give 4 and 3.
            if (obj.has("regions")) {
                JSONArray regions = obj.getJSONArray("regions");
                regionsCount = regions.length();
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject region = (JSONObject)regions.get(i);
                    if (region.getJSONArray("beacons").length() != 0) {
                        regionsWithBeaconsCount++;
                    }
                }
            }

            if(obj.has("beacon_monitoring")) {
                JSONObject beaconsMonitoringObj = obj.getJSONObject("beacon_monitoring");
                isBeaconMonitoringEnable = beaconsMonitoringObj.getBoolean("enable");
            }

            if (obj.has("analytics")) {
                JSONObject analytics = obj.getJSONObject("analytics");
                analyticsEnabledAuto = analytics.getBoolean("enabled_auto");
            }

            // generation_id is optional and defaults to -1; id and date are required for each
            // entry.
            if (obj.has("pdbs")) {
                JSONArray pdbsJson = obj.getJSONArray("pdbs");
                for (int i = 0; i < pdbsJson.length(); i++) {
                    int pdbId = ((JSONObject) pdbsJson.get(i)).getInt("id");
                    String pdbDate = ((JSONObject) pdbsJson.get(i)).getString("date");
                    int pdbGenerationId = -1;
                    if(((JSONObject)pdbsJson.get(i)).has("generation_id")) {
                        pdbGenerationId = ((JSONObject) pdbsJson.get(i)).getInt("generation_id");
                    }
                    pdbs.add(new AppSession.PdbInfo(pdbId, pdbDate, pdbGenerationId));
                }
            }
            return new AppSession.StatusSummary(date, sitesCount, alertsCount, regionsCount, regionsWithBeaconsCount, beaconsCount, isBeaconMonitoringEnable, analyticsEnabledAuto, pdbs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the message key of an error reply, or null when the text is not an object or has no
     * message.
     */
    public static String parseErrorMessage(String jsonText) {
        try {
            JSONObject obj = new JSONObject(jsonText);
            return obj.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a configuration from parallel objects keyed by attribute name: keys lists the names,
     * and types, options and categories give each one's type, value text and category. An unknown
     * type containing int8[ is treated as STRING128; any other unknown type makes the whole method
     * return null.
     */
    public static BeaconConfiguration parseBeaconConfiguration(JSONObject json) throws JSONException {
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();
        List<String> attributesKeys = new ArrayList<>();
        Iterator<String> attributesKeysIt = json.getJSONObject("keys").keys();

        while (attributesKeysIt.hasNext()) {
            String key = attributesKeysIt.next();
            attributesKeys.add(key);
        }

        for (String attributeKey: attributesKeys) {
            AttributeType type;
            try {
                // Type names are upper-cased to match AttributeType constants, e.g. uint8 becomes
                // UINT8.
                type = AttributeType.valueOf(json.getJSONObject("types").getString(attributeKey).toUpperCase());
            } catch(Exception e) {
                Log.alwaysError("JsonHelper", "[DAL] getBeaconConfiguration >> conf, type: " + json.getJSONObject("types").getString(attributeKey));
                Log.alwaysError("JsonHelper", "[DAL] getBeaconConfiguration >> error: " + e.getMessage());

                if (json.getJSONObject("types").getString(attributeKey).contains("int8["))
                    type = AttributeType.STRING128;
                else return null;
            }
            // category param gives PARAMETER and any other value gives COMMAND.
            // getValueAsByteArray converts the option text to bytes for the chosen type.
            BeaconAttribute attribute = new BeaconAttribute(
                "",
                attributeKey,
                type,
                IMelteRaService.getValueAsByteArray(type, json.getJSONObject("options").getString(attributeKey)),
                (json.getJSONObject("categories").getString(attributeKey).equals("param")) ? AttributeCategory.PARAMETER : AttributeCategory.COMMAND
            );
            attributes.add(attribute);
        }
        // The configuration id is 0, and firmware defaults to -1 when absent.
        final BeaconConfiguration conf = new BeaconConfiguration(0, json.getString("name"), json.optInt("firmware",-1), attributes);
        Log.alwaysError("JsonHelper", "[DAL] getBeaconConfiguration >> conf: " + json);

        return conf;
    }

    /**
     * Reads one beacon box from an item with id and attributes. sub_box_ids is optional and gives
     * a null list when absent. The hardware pair is the first hardware entry's id and firmware
     * hash, or -1 and empty. Beacons and an optional configuration follow. Any error returns null.
     */
    private static TrackingRecord parseBeaconBox(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {

            JSONObject beaconBox = jsonObject.getJSONObject("attributes");
            JSONArray hardwareArray = beaconBox.optJSONArray("sub_box_ids");
            List<Long> subBoxIds = hardwareArray != null ? new ArrayList<>() : null;
            if(subBoxIds != null) {
                for (int i = 0, count = hardwareArray.length(); i < count; i++) {
                    subBoxIds.add(hardwareArray.getLong(i));
                }
            }

            hardwareArray = beaconBox.getJSONArray("bluespot_hardwares");
            BeaconEntry<Long,String> hardware;
            if (hardwareArray.length() > 0) {
               hardware = new BeaconEntry<>(((JSONObject)hardwareArray.get(0)).getLong("id"), ((JSONObject)hardwareArray.get(0)).getString("firmware_hash"));
            } else {
                hardware = new BeaconEntry<>(-1L,"");
            }

            List<StatusRecord> beacons = new ArrayList<>();
            JSONArray beaconsArray = beaconBox.getJSONArray("beacons");
            for (int i = 0, count = beaconsArray.length(); i < count; i++) {
                JSONObject device = beaconsArray.getJSONObject(i);
                // Spaces are removed from the MAC. Optional timestamps and the error text become
                // null when missing or JSON null, and bluespot_hardware_id defaults to 0.
                beacons.add(new StatusRecord(
                    device.getLong("id"),
                    device.getString("label"),
                    device.getString("mac_address").replace(" ", ""),
                    beaconBox.getLong("id"),
                    optStringOrNull(device, "quality_control_at"),
                    optStringOrNull(device, "quality_control_error"),
                    device.optLong("bluespot_hardware_id",0),
                    optStringOrNull(device, "activated_at")
                ));
            }

            BeaconConfiguration configuration = null;
            JSONObject confData = beaconBox.optJSONObject("configuration");

            if (confData != null) {
                ArrayList<BeaconAttribute> attributes = new ArrayList<>();
                List<String> attributesKeys = new ArrayList<>();
                Iterator<String> attributesKeysIt = confData.getJSONObject("keys").keys();

                while (attributesKeysIt.hasNext()) {
                    String key = attributesKeysIt.next();
                    attributesKeys.add(key);
                }

                // Unlike parseBeaconConfiguration, any unknown type falls back to STRING128, and
                // the configuration takes the box id as its id.
                for (String attributeKey: attributesKeys){
                    AttributeType type;
                    try {
                        type = AttributeType.valueOf(confData.getJSONObject("types").getString(attributeKey).toUpperCase());
                    } catch(IllegalArgumentException e) {
                        type = AttributeType.STRING128;
                    }

                    BeaconAttribute attribute = new BeaconAttribute(
                        "NA",
                        attributeKey,
                        type,
                        IMelteRaService.getValueAsByteArray(type, confData.getJSONObject("options").getString(attributeKey)),
                        (confData.getJSONObject("categories").getString(attributeKey).equals("param"))? AttributeCategory.PARAMETER : AttributeCategory.COMMAND
                    );
                    attributes.add(attribute);
                }
                configuration = new BeaconConfiguration((int)jsonObject.getLong("id"), confData.getString("name"), confData.optInt("firmware",-1), attributes);
            }

            return new TrackingRecord(
                jsonObject.getLong("id"),
                beaconBox.optString("label", ""),
                beaconBox.optLong("parent_id", -1),
                hardware,
                subBoxIds,
                beacons,
                configuration,
                beaconBox.optString("type", "N/A"),
                beaconBox.optBoolean("is_listener", false),
                beaconBox.optBoolean("is_dongle", false),
                beaconBox.optBoolean("qc_sampling", false)
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the data array of a reply. A box that fails to parse is added as null, because
     * parseBeaconBox returns null instead of throwing. An outer error keeps the boxes read so far.
     */
    private static List<TrackingRecord> parseBeaconBoxes(String json) {
        List<TrackingRecord> beaconBoxes = new ArrayList<>();

        try {
            JSONObject response = new JSONObject(json);
            JSONArray data = response.getJSONArray("data");
            for(int i=0,count=data.length();i<count;i++){
                JSONObject jsonObject = data.getJSONObject(i);
                beaconBoxes.add(parseBeaconBox(jsonObject));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return beaconBoxes;
    }

    /**
     * Returns a default config when the protocol key is absent. Otherwise each field comes from
     * the nested object, with an empty string or -1 when missing. Returns null on error.
     */
    public static SdkConfig.MqttConfig parseMqttSiteInfo(JSONObject obj) {
        try {
            SdkConfig.MqttConfig result;
            if (obj.has(SdkConfig.MqttConfig.protocolMqtt)) {
                JSONObject mqtt = obj.getJSONObject(SdkConfig.MqttConfig.protocolMqtt);
                result = new SdkConfig.MqttConfig(
                    mqtt.has(SdkConfig.MqttConfig.endpointKey) ? mqtt.getString(SdkConfig.MqttConfig.endpointKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.protocolKey) ? mqtt.getString(SdkConfig.MqttConfig.protocolKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.portKey) ? mqtt.getInt(SdkConfig.MqttConfig.portKey) : -1,
                    mqtt.has(SdkConfig.MqttConfig.topicKey)? mqtt.getString(SdkConfig.MqttConfig.topicKey): "",
                    mqtt.has(SdkConfig.MqttConfig.sessionTokenKey) ? mqtt.getString(SdkConfig.MqttConfig.sessionTokenKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.usernameKey) ? mqtt.getString(SdkConfig.MqttConfig.usernameKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.passwordKey) ? mqtt.getString(SdkConfig.MqttConfig.passwordKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.accessKeyIdKey) ? mqtt.getString(SdkConfig.MqttConfig.accessKeyIdKey) : "",
                    mqtt.has(SdkConfig.MqttConfig.secretAccessKeyKey) ? mqtt.getString(SdkConfig.MqttConfig.secretAccessKeyKey) : ""
                );
            } else result = new SdkConfig.MqttConfig();
            return result;

        } catch (Exception e) {
            Log.alwaysError("JSONHelper", "getMqttSiteInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the site has no encryption block or when one of its three keys is missing.
     * The result is the Credentials that toJsonArray and toDeltaJsonArray attach to encryptable
     * beacons.
     */
    public static SdkConfig.Credentials parseEncryptionConfig(JSONObject obj) {
        try {
            SdkConfig.Credentials result = null;
            if (obj.has("beacon_encryption_configuration")) {
                JSONObject encryption = obj.getJSONObject("beacon_encryption_configuration");
                result = new SdkConfig.Credentials(
                    encryption.getString("encryption_key"),
                    encryption.getString("encrypted_uuid"),
                    encryption.getInt("rotation_period")
                );
            }
            return result;
        } catch (Exception ex) {
            Log.alwaysError("JSONHelper", "getEncryptionConfigurationInfo: " + ex.getMessage());
            return null;
        }
    }


    /**
     * Builds an SdkConfig from one site entry, including its deployments. name, id, msl,
     * geoid_height, longitude, latitude and country are required, and full_address must be present
     * but may be JSON null. Any failure returns null.
     */
    private static SdkConfig parseSite(JSONObject siteInfo) {
        try {
            String name = siteInfo.getString("name");
            String code = siteInfo.has("code") ? siteInfo.getString("code") : "";
            String bucketRegion;
            try {
                bucketRegion = siteInfo.getString("bucket_region");
            } catch (Exception e) {
                LogHelper.logWarning("LogHelper", e.getMessage());
                // A missing bucket_region defaults to -us; the value is stored through
                // setSessionId further down.
                bucketRegion = "-us";
            }

            int id = siteInfo.getInt("id");
            int msl = siteInfo.getInt("msl");
            int geo = siteInfo.getInt("geoid_height");
            double longitude = siteInfo.getDouble("longitude");
            double latitude = siteInfo.getDouble("latitude");
            double distanceM = 0;
            try {
                distanceM = siteInfo.getDouble("radius");
            } catch (Exception ignored){

            }
            String country = siteInfo.getString("country");
            String address = siteInfo.isNull("full_address") ? "" : siteInfo.getString("full_address");

            boolean enabled = false;
            String allowedActions = "";
            try {
                allowedActions = siteInfo.getString("allowed_actions");
                // A site is enabled when allowed_actions is present and non-empty. Only enabled
                // sites read deployment_sessions, which is then required.
                enabled = !allowedActions.equalsIgnoreCase("");
            } catch (Exception ignored){

            }

            String services = "";
            try {
                services = siteInfo.getString("services");
                // Keeps only letters, digits, commas and underscores, e.g. ["wifi", "ble_x"]
                // becomes wifi,ble_x.
                services = services.replaceAll("[^A-Za-z0-9,_]", "");
            } catch (Exception ignored) {
                LogHelper.logWarning("JsonHelper", "Site "+id+" no defined service");
            }

            int nbBatteries = -1;
            if (siteInfo.has("nb_batteries")) {
                nbBatteries = siteInfo.getInt("nb_batteries");
            }

            SdkConfig.MqttConfig mqttConfig = parseMqttSiteInfo(siteInfo);
            SdkConfig.Credentials credentials = parseEncryptionConfig(siteInfo);

            SdkConfig project = new SdkConfig(
                    id,
                    name,
                    code,
                    longitude,
                    latitude,
                    distanceM,
                    country,
                    address,
                    enabled,
                    geo,
                    msl,
                    nbBatteries,
                    allowedActions,
                    services,
                    mqttConfig,
                    credentials
            );

            project.setSessionId(bucketRegion);

            try {
                if(siteInfo.has("dongle_configuration")){
                    JSONObject dongleJson = siteInfo.getJSONObject("dongle_configuration");
                    // A bad dongle configuration is only printed; the site is still returned
                    // without it.
                    project.setBeaconConfiguration(SdkConfig.ConfigType.DONGLE_DEFAULT, parseBeaconConfiguration(dongleJson));
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

            List<Survey> routes = new ArrayList<>();
            if (enabled) {
                JSONArray deployments = siteInfo.getJSONArray("deployment_sessions");
                for (int i2 = 0; i2 < deployments.length(); i2++) {
                    JSONObject deploymentInfo = deployments.getJSONObject(i2);
                    // Each deployment is linked to the site before applyBuildingJson runs, because
                    // layers built there call project.getProject().
                    Survey deployment = new Survey(deploymentInfo.getInt("id"), -1L);
                    deployment.setProject(project);
                    applyBuildingJson(deployment, deploymentInfo);
                    routes.add(deployment);
                }
            }

            project.setRoutes(routes);
            // When the local file name is a valid URL and Wi-Fi is off, a LocationItem is attached
            // for the last deployment in the list.
            if (!project.getLocalFileName().isEmpty() && URLUtil.isValidUrl(project.getLocalFileName()) && !project.isWifiEnabled()) {
                project.setListener(new LocationItem(routes.get(routes.size()-1), -1L));
            }
            return project;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Resets the global site list before parsing, so a failure leaves it empty or partly filled.
     * Sites that parse to null are skipped. true means only that the sites array was present.
     */
    private static boolean parseSites(JSONObject response) {
        boolean isSuccess = false;
        SiteHolder.getInstance().setSites(new ArrayList<>());

        try {
            JSONArray jsonArray = response.getJSONArray("sites");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject siteInfo = jsonArray.getJSONObject(i);
                try {
                    SdkConfig site = parseSite(siteInfo);
                    if (site != null) {
                        SiteHolder.getInstance().getSites().add(site);
                    }
                } catch (Exception ex){
                    LogHelper.logError(JsonHelper.class.getSimpleName(), ex.getMessage());
                }
            }
            isSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns null for a missing key or a JSON null, and otherwise the value as text.
     */
    private static String optStringOrNull(JSONObject jsonObject, String key) {
        String value = null;
        try {
            if(!jsonObject.isNull(key)) {
                value = jsonObject.optString(key, null);
            }
        }
        catch (Exception ignored) {
        }
        return value;
    }

    /**
     * id, site_id, name, code, kind, tracking_id, zones, category and color are required. Nullable
     * numeric fields default to 0 and flags to false. Any failure returns null, which
     * parseTrackables skips.
     */
    protected static LocationFix2 parseTrackable(JSONObject jsonObject) {
        LocationFix2 obj = null;

        try {
            int id = jsonObject.getInt("id");
            int siteId = jsonObject.getInt("site_id");
            String name = jsonObject.getString("name");
            String label = jsonObject.getString("code");
            String trigger = jsonObject.getString("kind");
            String tid = jsonObject.getString("tracking_id");
            String mac = jsonObject.isNull("mac_address") ? "" : jsonObject.getString("mac_address");
            double lon = jsonObject.isNull("lon") ? 0 : jsonObject.getDouble("lon");
            double lat = jsonObject.isNull("lat") ? 0 : jsonObject.getDouble("lat");
            int alt = jsonObject.isNull("alt") ? 0 : jsonObject.getInt("alt");
            String source_id = "null";
            try {
                // loc_updated_at in the yyyy/MM/dd HH:mm:ss pattern, read in the device time zone,
                // becomes epoch milliseconds stored as text. On failure the text null is kept.
                source_id = String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).parse(jsonObject.getString("loc_updated_at")).getTime());
            } catch (Exception e) {

            }
            double loc_precision = jsonObject.isNull("loc_uncertainty") ? 0 : jsonObject.getDouble("loc_uncertainty");

            JSONArray zonesArray = jsonObject.getJSONArray("zones");
            String[] zones = new String[zonesArray.length()];
            for (int i=0; i<zonesArray.length(); i++) {
                zones[i] = zonesArray.optString(i);
            }
            boolean isPresent = jsonObject.isNull("is_present") ? false : jsonObject.getBoolean("is_present");
            String iconCategory = jsonObject.getString("category");
            String iconColor = jsonObject.getString("color");

            boolean debug_enabled = jsonObject.isNull("debug_enabled") ? false : jsonObject.getBoolean("debug_enabled");
            long debug_server_time = jsonObject.isNull("debug_server_time") ? 0 : jsonObject.getLong("debug_server_time");
            long debug_logger_time = jsonObject.isNull("debug_logger_time") ? 0 : jsonObject.getLong("debug_logger_time");

            int logger_id = 0;
            try {
                if(!jsonObject.isNull("logger_id"))
                {
                    String loggerId = jsonObject.getString("logger_id");
                    // A fixed keyword maps to -1, and any other value is read as hexadecimal, e.g.
                    // 1f gives 31. Failures leave 0.
                    if(loggerId.equalsIgnoreCase("naocloud")) {
                        logger_id = -1;
                    }
                    else {
                        logger_id = Integer.decode("0x" + loggerId);
                    }
                }
            } catch (Exception e) {

            }

            obj = new LocationFix2(id,siteId,name,label,trigger,tid,mac,lon,lat,alt,source_id,loc_precision,
                    zones,isPresent,iconCategory,iconColor,debug_enabled,debug_server_time,debug_logger_time, logger_id);

        } catch (Exception e) {
            e.printStackTrace();
            Log.alwaysWarn(JsonHelper.class.getClass().getSimpleName(), "error parsing trackable " + e.getMessage());
        }
        return obj;
    }

    /**
     * Adds the parsed boxes to the registry, null entries included. Any error, including a read
     * failure, is only printed.
     */
    public static void loadBeaconBoxPack(TagBoxRegistry survey) {
        try {
            String json = FileUtils.readFile(survey.getStorePath());
            List<TrackingRecord> items = parseBeaconBoxes(json);
            survey.addTagBoxes(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
