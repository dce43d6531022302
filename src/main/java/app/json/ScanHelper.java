/*
 * Runs repeated Wi-Fi scans on the main thread. start registers a receiver for scan-results
 * broadcasts and posts the scan runnable, which asks WifiManager for a scan and reposts itself
 * every period. Each broadcast hands the current results to the callback, and refresh marks every
 * delivery after the first as a refresh. stop removes the pending runnable and unregisters the
 * receiver. start calls stop first, so a second start leaves one receiver and one scan loop.
 */
package app.json;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Wi-Fi scans handed to a listener: start() scans at once and again every period until stop().
 * Each scan's results go to the listener, the first with isRefresh false; a scan the system
 * refuses is reported as a failure.
 */
public class ScanHelper {

    public interface ScanCallback2 {
        void onResults(List<ScanResult> results, boolean isRefresh);

        void onFailure();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long period;
    private final ScanCallback2 callback;
    private WifiManager wifiManager;
    private boolean refresh;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver takes any scan-results broadcast while registered, not only those from
            // this helper's own scans.
            callback.onResults(wifiManager.getScanResults(), refresh);
            // Stays true for every later delivery until the next start sets it back to false.
            refresh = true;
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            // A refused scan reports onFailure, but the loop goes on and the next attempt follows
            // one period later.
            if (!wifiManager.startScan()) {
                callback.onFailure();
            }
            handler.postDelayed(this, period);
        }
    };

    public ScanHelper(Context context, long period, ScanCallback2 callback) {
        this.period = period;
        this.callback = callback;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void start(Context context) {
        // Clears any earlier loop and receiver, so repeated starts never stack them.
        stop(context);
        refresh = false;
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Marks the receiver as registered so that stop unregisters it once. Unregistering a
        // receiver that isn't registered throws IllegalArgumentException.
        registered = true;
        // Posted rather than called, so the first scan runs on the main looper right away and then
        // schedules the rest.
        handler.post(scan);
    }

    public void stop(Context context) {
        handler.removeCallbacks(scan);
        if (registered) {
            context.getApplicationContext().unregisterReceiver(receiver);
            registered = false;
        }
    }
}
