/*
 * Immutable id and name of a configuration mission, as delivered in onMissionsFound lists.
 */
package com.telmeno.naosdk.fota;

public class MelteRaMission {
    private final int id;
    private final String name;

    public MelteRaMission(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }
}
