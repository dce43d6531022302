package app.json;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Wi-Fi scan results handed to a listener.
 */
public class ScanHelper {

    public interface ScanCallback2 {
        void onResults(List<ScanResult> results, boolean isRefresh);

        void onFailure();
    }
}
