package com.telmeno.naosdk.fota;

/**
 * One configuration attribute of a beacon: name, GATT characteristic UUID, type, value bytes and
 * whether it is a parameter or a command.
 */
public class BeaconAttribute {
    private final String name;
    private final String uuid;
    private final AttributeType type;
    private final byte[] value;
    private final AttributeCategory category;

    public BeaconAttribute(String name, String uuid, AttributeType type, byte[] value, AttributeCategory category) {
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.value = value;
        this.category = category;
    }

    public String getName() { return name; }

    public AttributeType getType() { return type; }

    public byte[] getValue() { return value; }
}
