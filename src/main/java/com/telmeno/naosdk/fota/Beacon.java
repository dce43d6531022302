package com.telmeno.naosdk.fota;

/**
 * A beacon of a configuration mission: id, MAC address, factory babid, label (advertised id) and
 * signal.
 */
public class Beacon {
    private final int id;
    private final String macAddress;
    private final long factoryBabid;
    private final String label;
    private final int signal;

    public Beacon(int id, String macAddress, long factoryBabid, String label, int signal) {
        this.id = id;
        this.macAddress = macAddress;
        this.factoryBabid = factoryBabid;
        this.label = label;
        this.signal = signal;
    }

    public int getId() { return id; }

    public String getMacAddress() { return macAddress; }

    public long getFactoryBabid() { return factoryBabid; }

    public String getLabel() { return label; }
}
