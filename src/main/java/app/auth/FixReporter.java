/*
 * Copies each fix into form fields on the calling thread, then posts them from a background
 * executor with the shared HTTP client. A null site, server or fix sends nothing, and a failed
 * post is only logged.
 */
package app.auth;

import api.ApiProvider;
import app.beacon.PositionFix;
import app.beacon.SdkConfig;
import app.beacon.ServerConfig;
import app.concurrent.Executors2;
import app.json.LogHelper;
import app.json.UrlHelper;

/**
 * Sends each position fix of the open site to the cloud, so the device shows as a trackable.
 */
public class FixReporter {

    private static final FixReporter instance = new FixReporter();

    public static FixReporter getInstance() {
        return instance;
    }

    public void report(final SdkConfig site, final ServerConfig server, final PositionFix fix) {
        if (site == null || server == null || fix == null) {
            return;
        }
        final String url = UrlHelper.recordLocationUrl(site);
        // The timestamp is taken when report is called, in whole seconds.
        final String[] fields = {
                "identifier", server.getIdentifier(),
                "latitude", String.valueOf(fix.getLatitude()),
                "longitude", String.valueOf(fix.getLongitude()),
                "altitude", String.valueOf(fix.getAltitude()),
                "accuracy", String.valueOf(fix.getAccuracy()),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000)};
        Executors2.getInstance().background().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getHttpHelper is null until ApiProvider.reload has run; the resulting
                    // exception is caught and logged like any other failure.
                    ApiProvider.getInstance().getHttpHelper().postText(url, fields);
                } catch (Exception e) {
                    LogHelper.logWarning(FixReporter.class.getName(), "fix report failed: " + e);
                }
            }
        });
    }
}
