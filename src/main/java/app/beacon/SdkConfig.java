/*
 * Holds one site's settings: identity, centre and radius, endpoint, API key, counts, two
 * comma-separated technology lists, MQTT connection data and credentials. Feature checks match
 * fixed technology strings against those lists. requestDongleConfiguration fetches the site
 * configuration on a background executor, and any dongle configuration found is stored in
 * beaconConfigs for getBeaconConfiguration to read. getBestRoute and the checks built on it need
 * setRoutes to have supplied a non-empty list of Survey. Most of the remaining methods are aliases
 * that return the same fields under other names.
 */
package app.beacon;

import android.location.Location;
import android.text.TextUtils;

import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.UrlHelper;
import app.maps.LocationItem;
import app.maps.Survey;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.fota.BeaconConfiguration;

import api.ApiProvider;
import app.concurrent.Executors2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SdkConfig implements Site {

    /**
     * These strings are matched exactly and case-sensitively against the entries of the two
     * technology lists.
     */
    public static String demonstrateTech = "Demonstrate";
    public static String evaluateTech = "Evaluate";
    public static String modifyGraphTech = "Modify graph";
    public static String useMemsTech = "Use MEMS";
    public static String useOsLocTech = "Use OS Loc";
    public static String fotaTech = "FOTA";
    public static String indoorLocationTech = "indoor_location";
    public static String geoNotificationTech = "geo_notification";
    public static String analyticsTech = "analytics";
    public static String assetTrackingTech = "asset_tracking";
    public static String peopleTrackingTech = "people_tracking";
    public static String naoTrackTech = "nao_track_ng";
    public static String wifiAndBleTech = "Deploy both Wi-Fi and BLE";
    /**
     * Used only through isWifiTech, isReady and getEnabledTechs.
     */
    private static String wifiTech = "Deploy Wi-Fi";
    private static String bleTech = "Deploy BLE";
    public static String generatePdbTech = "Generate PDB";

    private LocationItem listener2;
    private int buildingCount;
    private int zoneCount;
    private MqttConfig mqttConfig;
    private Credentials credentials;
    private boolean wifiEnabled;
    private boolean bleEnabled;
    /**
     * A list of Survey objects set by setRoutes; getBestRoute reads its first element, so it must
     * be non-empty before any route check runs.
     */
    private List routes;
    private String sessionId;
    private int floorCount;
    /**
     * A username, password and expiry passed in whole to the constructor; isEncrypted only checks
     * that an instance is present.
     */
    public static class Credentials {

        String username;
        String password;
        int expiry;

        public Credentials(String username, String password, int expiry) {
            this.username = username;
            this.password = password;
            this.expiry = expiry;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getExpiry() {
            return expiry;
        }

        public String getEncryptionKey() {
            return getUsername();
        }
    }

    /**
     * MQTT connection data. Whether a username is present decides the host, protocol and port that
     * are reported.
     */
    public static class MqttConfig {

        public static String protocolMqtt = "mqtt";
        public static String endpointKey = "endpoint";
        public static String portKey = "port";
        public static String protocolKey = "protocol";
        public static String topicKey = "topic";
        public static String accessKeyIdKey = "access_key_id";
        public static String secretAccessKeyKey = "secret_access_key";
        public static String sessionTokenKey = "session_token";
        public static String usernameKey = "username";
        public static String passwordKey = "password";
        private final String endpoint;
        private final String protocol;
        private final int port;
        private final String username;
        private final String password;
        private final String sessionToken;
        private final String accessKeyId;
        private final String secretAccessKey;
        private String topic;

        public MqttConfig() {
            // Every string is blank and the port is -1, so isSecure is false and getHost,
            // getProtocol and getPort fall back to port 443 and "wss".
            this("", "", -1, "", "", "", "", "", "");
        }

        public MqttConfig(String endpoint, String protocol, int port, String topic, String sessionToken, String username, String password, String accessKeyId, String secretAccessKey) {
            this.endpoint = endpoint;
            this.protocol = protocol;
            this.port = port;
            this.topic = topic;
            this.sessionToken = sessionToken;
            this.username = username;
            this.password = password;
            this.accessKeyId = accessKeyId;
            this.secretAccessKey = secretAccessKey;
        }

        private String buildUrl() {
            return protocol + "://" + endpoint + ":" + port;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getHost() {
            return isSecure() ? buildUrl() : getEndpoint() + ":" + 443;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getPassword() {
            return password;
        }

        public int getPort() {
            return isSecure() ? port : 443;
        }

        public String getProtocol() {
            return isSecure() ? protocol : "wss";
        }

        public String getRegion() {
            // Only applies without a username. It returns the text captured between "iot." and the
            // following ".amazonaws" in the endpoint, or "" when there is no match.
            if (!isSecure()) {
                Pattern pattern = Pattern.compile("iot\\.(.*?)\\.amazonaws");
                Matcher matcher = pattern.matcher(endpoint);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }

            return "";
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getTopic() {
            return this.topic;
        }

        public String getUsername() {
            return username;
        }

        public boolean isSecure() {
            // username must be non-null, because isEmpty is called on it directly.
            return !username.isEmpty();
        }

        @Override
        public String toString() {
            return "Username: " + getUsername() + "\n" +
                    "Password: " + getPassword() + "\n" +
                    "host: " + getHost() + "\n" +
                    "mqtt_protocol: " + getProtocol() + "\n" +
                    "mqtt_topic: " + getTopic() + "\n" +
                    "session_token: " + getSessionToken() + "\n" +
                    "access_id: " + getAccessKeyId() + "\n" +
                    "access_key: " + getSecretAccessKey() + "\n" +
                    "region: " + getRegion() + "\n" +
                    "port: " + getPort() + "\n";
        }
    }

    /**
     * Fetches the site configuration text for this site id and, if it holds
     * "dongle_configuration", stores the parsed BeaconConfiguration under DONGLE_DEFAULT.
     */
    private void updateDongleConfiguration() {
        try {
            Log.restricted(this.getClass().getSimpleName(), "[MQTT] updateConnectionData >> ");
                String config = ApiProvider.getInstance().getClient().getText(UrlHelper.siteConfigUrl(this.existsLocally()));
                if (!TextUtils.isEmpty(config)) {
                    JSONObject json = new JSONObject(config);
                    // When the key is absent or the text is empty, any previously stored
                    // configuration is left untouched.
                    if (json.has("dongle_configuration")) {
                        this.putBeaconConfiguration(ConfigType.DONGLE_DEFAULT, JsonHelper.parseBeaconConfiguration(json.getJSONObject("dongle_configuration")));
                    }
                }
        } catch (Exception e) {
            // Network, JSON and parse failures all end here as a warning; nothing is stored and
            // nothing is rethrown.
            Log.alwaysWarn(this.getClass().getSimpleName(), "updateDongleDefaultConfiguration >> error :" + e.getMessage());
        }

    }

    public boolean isFotaEnabled() {
        return this.hasTech(fotaTech);
    }

    public boolean isNaoTrackEnabled() {
        // Unlike hasTech, this and isAssetTrackingEnabled search the list built from the bleTechs
        // argument.
        return this.getSiteLevel().contains(naoTrackTech);
    }

    public boolean hasActiveRoute() {
        // This method and hasMultipleLevels go through getBestRoute, so they carry its non-empty
        // routes requirement.
        return this.getBestRoute().existsLocally();
    }

    public boolean isMemsEnabled() {
        return this.hasTech(useMemsTech);
    }

    public boolean isOsLocEnabled() {
        return this.hasTech(useOsLocTech);
    }

    public boolean hasMultipleLevels() {
        // True when the chosen survey's category is 2 or more.
        return this.getBestRoute().getCategory() > 1;
    }

    public boolean isAssetTrackingEnabled() {
        return this.getSiteLevel().contains(assetTrackingTech);
    }

    public boolean isBleEnabled() {
        return this.bleEnabled;
    }

    /**
     * Picks the survey with the highest getIndex(); because the comparison is strict, the earliest
     * one wins ties. An empty or unset routes list throws at get(0).
     */
    public Survey getBestRoute() {
        Survey routeFile = (Survey) this.getIndex().get(0);

        for (Survey info : (List<Survey>) this.getIndex()) {
            if (info.getIndex() > routeFile.getIndex()) {
                routeFile = info;
            }
        }

        return routeFile;
    }

    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public void setRoutes(List routes){
        this.routes = routes;
    }

    public void setListener(LocationItem listener2){
        this.listener2 = listener2;
    }

    public void setMqttConfig(SdkConfig.MqttConfig mqttConfig) {
        this.mqttConfig = mqttConfig;
    }

    public enum ConfigType {
        DONGLE_DEFAULT
    }

    private String siteName;
    private String siteKey;
    private int siteId;
    private double latitude;
    private double longitude;
    private double radius;
    private String endpointUrl;
    private String apiKey;
    private List wifiTechs;
    private List bleTechs;
    /**
     * Keyed by ConfigType.name(), so the only key written in this class is "DONGLE_DEFAULT".
     */
    private final HashMap beaconConfigs = new HashMap();
    private boolean locationEnabled = false;

    public SdkConfig(int siteId, String siteName, String siteKey, double latitude, double longitude, double radius, String endpointUrl, String apiKey, boolean locationEnabled, int floorCount, int buildingCount, int zoneCount, String wifiTechs, String bleTechs,MqttConfig mqttConfig,Credentials credentials) {

        this.siteId = siteId;
        this.siteName = siteName;
        this.siteKey = siteKey;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.endpointUrl = endpointUrl;
        this.apiKey = apiKey;
        this.locationEnabled = locationEnabled;
        this.floorCount = floorCount;
        this.buildingCount = buildingCount;
        this.zoneCount = zoneCount;
        // Split on commas with no trimming, so "a, b" yields "a" and " b", and " b" will not match
        // "b". Wrapping the result in an ArrayList makes the list resizable.
        this.wifiTechs = new ArrayList<>(Arrays.asList(wifiTechs.split(",")));
        this.bleTechs = new ArrayList<>(Arrays.asList(bleTechs.split(",")));
        this.mqttConfig = mqttConfig;
        this.credentials = credentials;
    }

    public void requestDongleConfiguration() {
        // Returns immediately; the fetch and the store happen later on the shared executor, so
        // getBeaconConfiguration may still return null right after this call.
        Executors2.getInstance().getExecutor().submit(() -> {
            this.updateDongleConfiguration();
        });
    }

    public void onLocationUpdate(Location location){
        // setListener must have been called first, otherwise listener2 is null here.
        this.listener2.setLocation(location);
    }

    public void putBeaconConfiguration(ConfigType type, BeaconConfiguration configuration) {
        this.beaconConfigs.put(type.name(), configuration);
    }

    public boolean hasTech(String tech) {
        // Searches only the list split from the wifiTechs constructor argument.
        return this.wifiTechs.contains(tech);
    }

    public boolean isEnabled() {
        // True when any of "Deploy BLE", "Deploy Wi-Fi" or "Deploy both Wi-Fi and BLE" is listed.
        boolean result = this.isReady() || this.isWifiTech() || this.isWifiAndBleTech();
        return result;
    }

    public boolean isReady() {
        return this.hasTech(bleTech);
    }

    public boolean isWifiAndBleTech() {
        return this.hasTech(wifiAndBleTech);
    }

    public  boolean isWifiTech() {
        return this.hasTech(wifiTech);
    }

    /**
     * These flags are independent of the technology lists; isEnabled and getEnabledTechs do not
     * read them.
     */
    public void setTechnologies(boolean wifiEnabled, boolean bleEnabled) {
        this.wifiEnabled = wifiEnabled;
        this.bleEnabled = bleEnabled;
        LogHelper.logInfo(this.getClass().getName(), "Technologies Wifi: " + this.wifiEnabled + " BLE: " + this.bleEnabled);

    }

    public BeaconConfiguration getBeaconConfiguration(String variableName) {
        // Takes the string key, so callers pass ConfigType.DONGLE_DEFAULT.name(); it returns null
        // before the background fetch has stored anything.
        return  (BeaconConfiguration) this.beaconConfigs.get(variableName);
    }

    public Credentials downloadToLocal(){
        return credentials;
    }

    public String getUrl(){
        return sessionId;
    }

    public List getIndex(){
        return routes;
    }

    public LocationItem getLastModified(){
        return listener2;
    }

    public String getLocalFileName(){
        return apiKey;
    }



    public int getLocalPath(){
        return floorCount;
    }

    public int existsLocally(){
        return siteId;
    }

    public BoundingBox getStoredModified() {
        // For a 1000 m radius the plain offset is 1000 / 6378137 * 180 / π ≈ 0.00898 degrees, and
        // where the cosine term is 0.5 the scaled offset doubles to about 0.01797 degrees.
        if (radius > 0.0) {
            // Degree offsets for the radius in metres, based on the equatorial earth radius
            double approximateLatOffset = radius / 6378137 * 180 / Math.PI;
            double approximateLatOffset2 = radius / (6378137 * Math.cos(Math.PI * longitude / 180)) * 180 / Math.PI;
            // The latitude field holds the site's longitude (x) and the longitude field its
            // latitude (y), so x takes the cos-scaled offset and y the plain one.
            return new BoundingBox(
                    latitude - approximateLatOffset2,
                    latitude + approximateLatOffset2,
                    longitude - approximateLatOffset,
                    longitude + approximateLatOffset
            );
        }
        // A radius of zero or less gives no box.
        return null;
    }

    public MqttConfig prepare() {
        return mqttConfig;
    }

    public int needsUpdate() {
        return this.buildingCount;
    }

    public String getStorageKey() {
        return this.siteName;
    }


    public int getZoneCount() {
        return this.zoneCount;
    }

    public List getEnabledTechs(){
        // The result is ordered both, then Wi-Fi, then BLE, keeping only those listed; for example
        // a list holding "Deploy BLE" alone yields ["Deploy BLE"].
        List techs = new ArrayList();
        if (this.isWifiAndBleTech()) {
            techs.add(wifiAndBleTech);
        }
        if (this.isWifiTech()) {
            techs.add(wifiTech);
        }
        if (this.isReady()) {
            techs.add(bleTech);
        }
        return techs;
    }

    public List getSiteLevel(){
        return bleTechs;
    }

    public boolean getSiteUrl(){
        // Reports whether a location listener has been set, not anything about a URL.
        return this.listener2 != null;
    }

    public boolean getLocation(){
        return locationEnabled;
    }

    public boolean isWifiEnabled() {
        return this.wifiEnabled;
    }

    // The other parts of the app name the same values in their own words.
    public int getId() {
        return existsLocally();
    }

    public int getSiteId() {
        return existsLocally();
    }

    public int getBasePath() {
        return existsLocally();
    }

    public String getName() {
        return getStorageKey();
    }

    public String getBaseUrl() {
        return endpointUrl;
    }

    public List getTechnologies() {
        return getSiteLevel();
    }

    public boolean hasTechnology(String tech) {
        return hasTech(tech);
    }

    /**
     * Asset tracking is listed and the phone's own indoor location is not.
     */
    public boolean isAssetTrackingOnly() {
        return getSiteLevel().contains(assetTrackingTech) && !getSiteLevel().contains(indoorLocationTech);
    }

    public boolean isGpsEnabled() {
        return getLocation();
    }

    public boolean hasDynamicLocation() {
        return getSiteUrl();
    }

    public LocationItem getDynamicLocationFile() {
        return getLastModified();
    }

    public Credentials getCredentials() {
        return downloadToLocal();
    }

    /**
     * The site's beacons are encrypted when it carries a beacon encryption configuration.
     */
    public boolean isEncrypted() {
        return getCredentials() != null;
    }

    /**
     * Drops the beacon configurations fetched for the site, so a sync starts from the server's.
     */
    public void clearCache() {
        beaconConfigs.clear();
    }

    public void setBeaconConfiguration(ConfigType type, BeaconConfiguration configuration) {
        putBeaconConfiguration(type, configuration);
    }

    public Survey getParent() {
        return getBestRoute();
    }

    @Override
    public boolean hasWifi() {
        return isWifiEnabled();
    }

    @Override
    public boolean hasBle() {
        return isBleEnabled();
    }

    @Override
    public boolean hasExternalLocation() {
        return getSiteUrl();
    }

    @Override
    public LocationItem getExternalLocation() {
        return getLastModified();
    }


}
