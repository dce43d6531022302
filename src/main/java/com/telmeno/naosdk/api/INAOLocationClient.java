/*
 * Abstract client registered with registerLocationClient: fixes arrive as LocationFix, status as
 * TNAOFIXSTATUS, site entry and exit as a site code, and errors with a code.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

public abstract class INAOLocationClient {
    public abstract void onNewLocation(LocationFix fix);

    public abstract void onStatusChanged(TNAOFIXSTATUS status);

    public abstract void onEnterSite(String siteCode);

    public abstract void onExitSite(String siteCode);

    public abstract void onError(NAOERRORCODE errorCode, String message);
}
