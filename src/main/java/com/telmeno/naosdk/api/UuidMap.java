package com.telmeno.naosdk.api;

import java.util.HashMap;

/**
 * BLE filter set of a site: 32-hex-digit UUIDs with their kind, and scan options such as
 * "timeDown" and "timeUp" (seconds).
 */
public class UuidMap {
    private final HashMap<String, TSENSORBLEUUID> uuids;
    private final HashMap<String, String> options;

    public UuidMap(HashMap<String, TSENSORBLEUUID> uuids, HashMap<String, String> options) {
        this.uuids = uuids;
        this.options = options;
    }

    public HashMap<String, TSENSORBLEUUID> getUuids() { return uuids; }

    public HashMap<String, String> getOptions() { return options; }
}
