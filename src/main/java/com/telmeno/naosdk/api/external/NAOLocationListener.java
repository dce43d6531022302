/*
 * Location callbacks: each new Location, fix status changes, site entry and exit, and errors.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

public interface NAOLocationListener extends NAOErrorListener {
    void onLocationChanged(Location location);

    void onLocationStatusChanged(TNAOFIXSTATUS status);

    void onEnterSite(String siteName);

    void onExitSite(String siteName);
}
