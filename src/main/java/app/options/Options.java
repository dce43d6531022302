package app.options;

/**
 * The positioning features the user switches on or off for the open site (options dialog). The
 * controller starts and stops the SDK services from them in applyModeFlags.
 */
public class Options {

    private static final Options instance = new Options();

    public boolean indoorLocationEnabled;
    public boolean geoNotificationEnabled;
    public boolean analyticsEnabled;
    public boolean trackingEnabled;
    public boolean commonOptionEnabled;

    public static Options getInstance() {
        return instance;
    }

    /**
     * Location, geo-notifications and the fix display are on when a site opens; analytics logging
     * and tracking replay wait for the user.
     */
    public void reset() {
        indoorLocationEnabled = true;
        geoNotificationEnabled = true;
        commonOptionEnabled = true;
        analyticsEnabled = false;
        trackingEnabled = false;
    }
}
