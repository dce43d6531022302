/*
 * Abstract client registered with registerGeofencingClient; alerts arrive with their TALERTRULE,
 * and status changes name a region id, which is the kind of id getGeofenceData takes.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;

public abstract class INAOGeofencingClient {
    public abstract void onError(NAOERRORCODE errorCode, String message);

    public abstract void onFireNaoAlert(NaoAlert alert, TALERTRULE rule);

    public abstract void onGeofenceStatusChange(TALERTRULE rule, int regionId, String geofenceName);
}
