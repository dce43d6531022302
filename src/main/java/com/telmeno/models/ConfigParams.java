/*
 * In-memory table of default tuning values stored as strings, shared through a singleton that is
 * created eagerly. getInt parses the stored string on every call, so changes callers make to the
 * public map are seen immediately.
 */
package com.telmeno.models;

import java.util.HashMap;
import java.util.Map;

public class ConfigParams {

    private static ConfigParams instance = new ConfigParams();

    public static ConfigParams getInstance() {
        if (instance == null)
            instance = new ConfigParams();

        return instance;
    }

    /**
     * Returns -999 for a missing key. A value that is not a decimal integer, such as the boolean
     * or the list below, makes parseInt throw NumberFormatException.
     */
    public int getInt(String key) {
        String res = (String) values.get(key);

        if (res != null) {
            return Integer.parseInt(res);
        }

        return -999;
    }

    public Map values;

    /**
     * The constructor is public, so extra instances get their own copy of these defaults, separate
     * from the singleton.
     */
    public ConfigParams() {
        values = new HashMap() ;

        //INT
        values.put("NAO_RANGING_FAR_THRES", "-70");
        // ProximityTracker classifies readings with these thresholds. With the defaults, a reading
        // above -40 is immediate, one above -70 is near, and anything else is far.
        values.put("NAO_RANGING_NEAR_THRES", "-40");
        values.put("NAO_RANGING_STEADY_THRES", "4");
        // Number of dB that ProximityTracker shifts a reading by before it accepts a change of
        // proximity class.
        values.put("RSSI_BORDER_MAGIN","5");
        values.put("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S", "20");
        values.put("NAO_ALERT_COUNTER_MAX_BEFORE_UPLOAD_SEC", "21600");
        values.put("BG_SILENCE_TIME", "30");
        values.put("BG_EMPTY_SCAN_TIME", "30");
        values.put("BG_STOP_TIME", "60");
        values.put("FULL_SCAN_TO_ECO_GUARD", "5");
        values.put("USERID_PERIOD","24");
        values.put("ANALYTICS_UPLOAD_PERIOD", "150");
        values.put("REPORTING_UPLOAD_PERIOD", "150");

        //BOOLEAN
        values.put("CORE_BLUETOOTH", "false");

        //STRING
        values.put("BLE_UUID_LIST", "504F4C45535441520000000000000000,504F4C45535441520000000000000001," +
                "504F4C45535441520000000000000002,504F4C45535441520000000000000003,504F4C45535441520000000000000004," +
                "504F4C45535441520000000000000005,504F4C45535441520000000000000006," +
                "504F4C45535441520000000000000007," +
        "504F4C45535441520000000000000008,504F4C45535441520000000000000009,504F4C4553544152000000000000000A," +
                "504F4C4553544152000000000000000B,504F4C4553544152000000000000000C,504F4C4553544152000000000000000D," +
                "504F4C4553544152000000000000000F");
    }
}
