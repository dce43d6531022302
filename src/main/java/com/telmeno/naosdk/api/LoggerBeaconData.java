package com.telmeno.naosdk.api;

/**
 * One BLE device seen by the logger: its beacon id (babid, from the iBeacon major and minor; 0 when
 * none), addresses, iBeacon id, local name, signal, telemetry (JSON
 * text, may be empty) and the time it was seen (ms).
 */
public class LoggerBeaconData {
    private final long bssid;
    private final String mac;
    private final String ibeacon;
    private final String localname;
    private final int rssi;
    private final String telemetry;
    private final long timestamp;

    public LoggerBeaconData(long bssid, String mac, String ibeacon, String localname, int rssi, String telemetry, long timestamp) {
        this.bssid = bssid;
        this.mac = mac;
        this.ibeacon = ibeacon;
        this.localname = localname;
        this.rssi = rssi;
        this.telemetry = telemetry;
        this.timestamp = timestamp;
    }

    public long getBssid() { return bssid; }

    public String getMac() { return mac; }

    public String getIbeacon() { return ibeacon; }

    public String getLocalname() { return localname; }

    public int getRssi() { return rssi; }

    public String getTelemetry() { return telemetry; }

    public long getTimestamp() { return timestamp; }
}
