/*
 * Holds string resource ids in final static fields in three groups. The first group covers the
 * preferences file name and the notification channel and text. The second group holds the sensor_
 * names, and the third repeats those sensor ids under the names the SDK uses. Each value is an id,
 * so the actual text is read from the resources at run time.
 */
package resources;

import com.telmeno.naologger.R;

/**
 * The SDK's strings (res/values/sdk_strings.xml). The sensor names are the keys of the sensors
 * status map; the SDK and the sensors dialog name them differently, for the same strings.
 */
public class NotificationStrings {
    /**
     * The preferences file name is looked up as a string resource, so the name comes from
     * sdk_strings.xml.
     */
    public static final int prefsFileName = R.string.sdk_prefs_file_name;
    public static final int channelId = R.string.sdk_channel_id;
    public static final int channelName = R.string.sdk_channel_name;
    public static final int channelDescription = R.string.sdk_channel_description;
    public static final int notificationText = R.string.sdk_notification_text;

    public static final int sensor_ble = R.string.sensor_ble;
    public static final int sensor_wifi = R.string.sensor_wifi;
    public static final int sensor_wifi_cell_id = R.string.sensor_wifi_cell_id;
    public static final int sensor_gps = R.string.sensor_gps;
    public static final int sensor_accelerometer = R.string.sensor_accelerometer;
    public static final int sensor_compass = R.string.sensor_compass;
    public static final int sensor_gyroscope = R.string.sensor_gyroscope;
    public static final int sensor_pressure = R.string.sensor_pressure;

    /**
     * Each alias copies the id of one sensor_ field, e.g. locOsSensorName equals sensor_gps, so
     * both names resolve to one string, and a change to a sensor_ entry changes its alias too.
     */
    public static final int bleSensorName = sensor_ble;
    public static final int wifiSensorName = sensor_wifi;
    public static final int wifiCellIdSensorName = sensor_wifi_cell_id;
    public static final int locOsSensorName = sensor_gps;
    public static final int memsSensorName = sensor_accelerometer;
    public static final int magnetoSensorName = sensor_compass;
    public static final int gyroSensorName = sensor_gyroscope;
    public static final int pressureSensorName = sensor_pressure;
}
