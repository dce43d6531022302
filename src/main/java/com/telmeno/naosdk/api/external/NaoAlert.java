/*
 * Immutable alert record whose id, name, content, rule list, building id and site id are all set
 * in the constructor. Getters exist only for id, name, content and rules. getRules returns the
 * same list the constructor received, so changes made to that list show through here.
 */
package com.telmeno.naosdk.api.external;

import java.util.ArrayList;

/**
 * An alert fired by the geofencing service: its name, content and rules.
 */
public class NaoAlert {
    private final int id;
    private final String name;
    private final String content;
    private final ArrayList<NAOAlertRule> rules;
    private final int buildingId;
    private final int siteId;

    public NaoAlert(int id, String name, String content, ArrayList<NAOAlertRule> rules, int buildingId, int siteId) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.rules = rules;
        this.buildingId = buildingId;
        this.siteId = siteId;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getContent() { return content; }

    public ArrayList<NAOAlertRule> getRules() { return rules; }
}
