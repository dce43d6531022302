/*
 * Parses one JSON line of the location feed into a DataRecord, which holds PlacementOptions, which
 * may hold a WiFiPosition. Each parse reads its own object and passes the nested one down. A
 * missing optional object leaves null, which the matching has method reports, and a missing
 * required field throws JSONException.
 */
package app.traffic;

import org.json.JSONException;
import org.json.JSONObject;

import app.proto.ByteBlock;

/**
 * The records of the network location feed: a record (time in epoch seconds and placement), its
 * placement (position and accuracy) and the Wi-Fi device it belongs to. One record is one JSON
 * object: {"priority":s,"settings":{"longitude","latitude","altitude","accuracy","options":{"mac":"aa:bb:.."}}}.
 */
public class TrafficProto {

    public static class DataRecord {
        private final long priority;
        private final PlacementOptions settings;

        DataRecord(long priority, PlacementOptions settings) {
            this.priority = priority;
            this.settings = settings;
        }

        /**
         * "priority" is required, and getLong throws JSONException when it is absent or not a
         * number. Without "settings" the record is still built, with no placement.
         */
        public static DataRecord parseFrom(String json) throws JSONException {
            JSONObject obj = new JSONObject(json);
            return new DataRecord(obj.getLong("priority"),
                    obj.has("settings") ? PlacementOptions.parse(obj.getJSONObject("settings")) : null);
        }

        public long getPriority() {
            return priority;
        }

        public boolean hasSettings() {
            return settings != null;
        }

        /**
         * Null when the record had no "settings"; callers check hasSettings first.
         */
        public PlacementOptions getSettings2() {
            return settings;
        }
    }

    public static class PlacementOptions {
        private final double longitude;
        private final double latitude;
        private final double altitude;
        private final int accuracy;
        private final WiFiPosition options;

        PlacementOptions(double longitude, double latitude, double altitude, int accuracy, WiFiPosition options) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.altitude = altitude;
            this.accuracy = accuracy;
            this.options = options;
        }

        /**
         * Longitude and latitude are required; altitude and accuracy fall back to 0. For example,
         * {"longitude":2.5,"latitude":1.5} gives altitude 0.0, accuracy 0 and no options.
         */
        static PlacementOptions parse(JSONObject obj) throws JSONException {
            return new PlacementOptions(obj.getDouble("longitude"), obj.getDouble("latitude"),
                    obj.optDouble("altitude", 0), obj.optInt("accuracy", 0),
                    obj.has("options") ? WiFiPosition.parse(obj.getJSONObject("options")) : null);
        }

        public boolean hasOptions() {
            return options != null;
        }

        /**
         * Null when the placement had no "options"; check hasOptions first.
         */
        public WiFiPosition getOptions() {
            return options;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getAltitude() {
            return altitude;
        }

        public int getAccuracy() {
            return accuracy;
        }
    }

    public static class WiFiPosition {
        private final ByteBlock mac;

        WiFiPosition(ByteBlock mac) {
            this.mac = mac;
        }

        static WiFiPosition parse(JSONObject obj) throws JSONException {
            // Only the first six colon-separated parts are read. Fewer parts throw
            // ArrayIndexOutOfBoundsException and non-hex text throws NumberFormatException,
            // neither of which is a JSONException.
            String[] parts = obj.getString("mac").split(":");
            byte[] bytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                // Each part is parsed as hex and cast to a byte, which keeps the low 8 bits. "ff"
                // gives 255, stored as -1.
                bytes[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            // ByteBlock clones the array, so the record keeps its own copy of the six bytes.
            return new WiFiPosition(new ByteBlock(bytes));
        }

        public ByteBlock getMac() {
            return mac;
        }
    }
}
