/*
 * Immutable holder of six device values, set once in the constructor;
 * INAOServiceManager.createInstance passes it to the core along with the helpers and root
 * directory.
 */
package com.telmeno.naosdk.api;

/**
 * The device description handed to the positioning core.
 */
public class DeviceInfo {
    private final TMOBILETYPE mobileType;
    private final String deviceName;
    private final String deviceIMEI;
    private final String httpAgent;
    private final String osVersion;
    private final String packageName;

    /**
     * Arguments are stored as given, with no null or format checks, so an empty name or IMEI
     * reaches the core unchanged.
     */
    public DeviceInfo(TMOBILETYPE mobileType, String deviceName, String deviceIMEI, String httpAgent, String osVersion, String packageName) {
        this.mobileType = mobileType;
        this.deviceName = deviceName;
        this.deviceIMEI = deviceIMEI;
        this.httpAgent = httpAgent;
        this.osVersion = osVersion;
        this.packageName = packageName;
    }

    public String getDeviceName() { return deviceName; }

    public String getDeviceIMEI() { return deviceIMEI; }

    public String getOsVersion() { return osVersion; }
}
