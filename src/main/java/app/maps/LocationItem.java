/*
 * Sync item for a survey's location data. It is keyed by the survey's index, downloads from the
 * URL taken from the survey's project, and keeps one Location object that setLocation overwrites
 * in place.
 */
package app.maps;

import android.location.Location;
import android.webkit.URLUtil;

import com.telmeno.models.OSLocMeasurement;

import http.HttpResponse;

import api.ApiProvider;

/**
 * 场地位置的同步项，下载地址取自场地的项目配置
 */
public class LocationItem extends SyncItem  {


    private Location location;


    private Survey site;
    public LocationItem(Survey b, long modified) {
        super(b.getIndex(), modified);

        this.site = b;

        // The field has no initializer, so on construction it is always null and a fresh Location
        // with the dynamic provider is made.
        if(location==null){
            this.location = new Location(OSLocMeasurement.OS_LOC_DYNAMIC_LOCATION_PROVIDER);
        }
    }

    @Override
    protected String downloadToLocal() {

        String r = "";

        HttpResponse response = ApiProvider.getInstance().getHttpHelper().downloadFile(getUrl(), getLocalPath(), null);
        if(response != null && response.isSuccessful()) {
            r = "success";
            response.close();
        } else if(response != null) {
            response.close();
        }

        return r;
    }


    @Override
    public String getUrl() {
        return getSiteUrl();
    }

    @Override
    public boolean needsUpdate() {
        return existsLocally() ||
                !getUrl().isEmpty() && URLUtil.isValidUrl(getUrl());
    }

    public int getSiteLevel() {
        return site.getIndex();
    }
    public String getFilePath() {
        return getLocalPath();
    }

    public String getSiteUrl() {
        return site.getProject().getLocalFileName();
    }

    public Location getLocation() {
        return location;
    }
    /**
     * Copies the given fix into the existing object with Location.set, so references returned
     * earlier by getLocation see the new values.
     */
    public void setLocation(Location location) {
        this.location.set(location);
    }

}
