/*
 * Network-based location source for this device: it polls a location service on a worker thread
 * and keeps the last fix addressed to the device's Wi-Fi MAC address. requestLocation clears the
 * old state, stores the listener and starts the poller once. onWifiLocation receives records and,
 * for matching ones, updates the shared fix and notifies the listener on the main thread with fix
 * status first and position second. setContext must be called first, because without a context
 * both entry points return early.
 */
package app.auth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import app.beacon.PositionFix;

import app.json.LogHelper;
import app.json.UrlHelper;

import app.traffic.TrafficProto;

import app.listener.NaoServiceListener;

import app.remote.LocationPoller;

import app.proto.ByteBlock;

import java.util.Date;

public class WifiLocationProvider implements LocationSource {

  private static final WifiLocationProvider INSTANCE = new WifiLocationProvider();

  private Context context = null;
  private Thread worker = null;
  private PositionFix lastLocation = null;
  private NaoServiceListener listener = null;

  public static final WifiLocationProvider getInstance() { return INSTANCE;  }
  
  @Override
  public PositionFix getLocation() {
    return lastLocation;
  }

  public void setContext (Context c) {
    context = c;
  }

  public boolean hasLocation() {
    return lastLocation != null;
  }

  public void onWifiLocation (TrafficProto.DataRecord record) {
    // Records are ignored until both a context and a listener are set, so nothing is kept before
    // requestLocation.
    if (this.context == null || this.listener == null)
      return;
    String deviceMacAddress = getWifiMacAddress();
    // The record's priority is taken as seconds and turned into milliseconds; for example, 90
    // becomes 90000 ms after the epoch.
    Date timestamp = new Date (record.getPriority() * 1000L);
    if (record.hasSettings()) {
      TrafficProto.PlacementOptions settings = record.getSettings2();
      if (settings.hasOptions()) {
        TrafficProto.WiFiPosition options = settings.getOptions();
        ByteBlock macBytes = options.getMac();
        // Formats the first six bytes as lowercase hex pairs joined by colons. Masking with 0xFF
        // keeps negative bytes at two digits, so -1 prints as "ff".
        String macAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x", macBytes.byteAt(0) & 0xFF, macBytes.byteAt(1) & 0xFF, macBytes.byteAt(2) & 0xFF, macBytes.byteAt(3) & 0xFF, macBytes.byteAt(4) & 0xFF, macBytes.byteAt(5) & 0xFF);
        // The comparison ignores case, so an uppercase device address still matches.
        if (macAddress.equalsIgnoreCase(deviceMacAddress)) {
          double longitude = settings.getLongitude();
          double latitude = settings.getLatitude();
          double altitude = settings.getAltitude();
          int accuracy = settings.getAccuracy();

          // After the first fix the same object is updated in place, so holders of an earlier fix
          // see the new values.
          if (this.lastLocation == null) {
            this.lastLocation = new PositionFix(longitude, latitude, altitude, accuracy, 0.0f, 0.0f);
          } else {
            this.lastLocation.updatePosition(longitude, latitude, altitude, accuracy, 0.0f, 0.0f);
          }
          this.lastLocation.setMetadata(WifiLocationProvider.INSTANCE);
          this.lastLocation.setTimestamp(timestamp);
          LogHelper .logWarning(getClass().getName(), "onNetworkLocationChanged for " + deviceMacAddress + " at " + longitude + ", " + latitude + ", " + altitude);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                // The listener is checked again on the main thread, because reset may clear it
                // between the post and the run.
                if (WifiLocationProvider.this.listener != null) {
                  WifiLocationProvider.this.listener.onFixStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
                  WifiLocationProvider.this.listener.onPositionChanged(WifiLocationProvider.this.lastLocation);
                }
              }
            });
        }
      }
    }
  }

  /**
   * Any earlier fix and listener are dropped first, so hasLocation stays false until a new
   * matching record arrives.
   */
  public void requestLocation (NaoServiceListener listener) {
    reset();

    if (this.context == null || listener == null)
      return;

    // The worker thread is built only once, and only when a service endpoint is configured. Its
    // request path is "location/" followed by the device's MAC address.
    if (this.worker == null) {
      String serviceUrl = UrlHelper.getNetworkEndpoint();

      if (serviceUrl != null) {
        String macAddress = getWifiMacAddress();
        String path = "location" + "/" + macAddress;
        this.worker = new Thread(new LocationPoller(serviceUrl, path));
      }
    }

    if (this.worker != null) {
      this.listener = listener;
      // A listener given while the worker is already running just replaces the old one.
      if (!this.worker.isAlive())
        this.worker.start();
    }
  }

  /**
   * Clears the fix and the listener but leaves the worker thread as it is.
   */
  public void reset() {
    this.lastLocation = null;
    this.listener = null;
  }

  private String getWifiMacAddress() {
    // Without a context no address can be read, and null is returned.
    if (this.context == null) {
      return null;
    }
    WifiManager manager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = manager.getConnectionInfo();
    return wifiInfo.getMacAddress();
  }
}
