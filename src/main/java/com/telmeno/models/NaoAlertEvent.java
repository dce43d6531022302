/*
 * Value object pairing a region with an alert type. The constants are the type strings for the
 * beacon region enter, exit, near and leaving-near rules and the geofence enter and exit rules.
 */
package com.telmeno.models;

public class NaoAlertEvent {

    public static final String NAO_ALERT_EVENT_LEAVING_NEAR_BEACON_REGION = "LeavingNearRule";

    public static final String NAO_ALERT_EVENT_NEAR_BEACON_REGION = "NearRule";

    public static final String NAO_ALERT_EVENT_ENTER_BEACON_REGION = "EnterRule";

    public static final String NAO_ALERT_EVENT_EXIT_BEACON_REGION = "ExitRule";

    public static final String NAO_ALERT_EVENT_ENTER_GEOFENCE = "EnterGeofenceRule";

    public static final String NAO_ALERT_EVENT_EXIT_GEOFENCE = "ExitGeofenceRule";

    private Region region;

    private String type;

    /**
     * type is stored as given and is not checked against the constants.
     */
    public NaoAlertEvent(Region region, String type) {
        super();
        this.region = region;
        this.type = type;
    }

    public Region getRegion() {
        return region;
    }

    public String getType() {
        return type;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setType(String type) {
        this.type = type;
    }

}
