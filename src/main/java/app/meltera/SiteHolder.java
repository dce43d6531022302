/*
 * Process-wide holder for the list of site configs and the current one, read and replaced through
 * plain getters and setters.
 */
package app.meltera;

import com.telmeno.helpers.Log;

import app.beacon.SdkConfig;

import java.util.ArrayList;
import java.util.List;

public class SiteHolder {

    private static final SiteHolder INSTANCE = new SiteHolder();

    public static final SiteHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the first site whose existsLocally() value equals id, or null when none does; logs
     * the list size first.
     */
    public SdkConfig findSiteById(int id) {
        Log.restricted(getClass().getSimpleName(), "Sites list :" + sites.size() + ", siteID" + id);
        for (SdkConfig site : (List<SdkConfig>) sites) {
            if (site.existsLocally() == id) {
                return site;
            }
        }
        return null;
    }

    private SdkConfig currentSite = null;
    private List sites = new ArrayList();

    public SdkConfig getCurrentSite() {return currentSite;}

    public List getSites() {return sites;}

    public void setCurrentSite(SdkConfig currentSite) {this.currentSite = currentSite;}

    public void setSites(List sites) {this.sites = sites;}

}
