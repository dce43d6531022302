package utils;

import android.app.Activity;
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
 * A Wi-Fi scan of limited duration: start asks for a scan and hands every result list to the
 * callback (isRefresh once a first list was given) until the duration is over; onFailure is
 * called when none came. stop ends it early.
 */
public class CountdownTimer {

    public interface ScanCallback2 {
        void onResults(List<ScanResult> results, boolean isRefresh);

        void onFailure();
    }

    private final long durationMs;
    private final ScanCallback2 callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private boolean gotResults;
    private Context receiverContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            callback.onResults(wifiManager.getScanResults(), gotResults);
            gotResults = true;
        }
    };

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            boolean any = gotResults;
            finish();
            if (!any) {
                callback.onFailure();
            }
        }
    };

    public CountdownTimer(Activity activity, long durationMs, ScanCallback2 callback) {
        this.durationMs = durationMs;
        this.callback = callback;
    }

    /**
     * Restarts the countdown when it is already running.
     */
    public void start(Activity activity) {
        finish();
        running = true;
        gotResults = false;
        receiverContext = activity.getApplicationContext();
        receiverContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WifiManager wifiManager = (WifiManager) receiverContext.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        handler.postDelayed(end, durationMs);
    }

    public void stop(Activity activity) {
        finish();
    }

    private void finish() {
        handler.removeCallbacks(end);
        if (running) {
            running = false;
            receiverContext.unregisterReceiver(receiver);
        }
    }
}
