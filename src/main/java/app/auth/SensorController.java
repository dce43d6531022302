/*
 * Process-wide switch for the positioning sensors, sent to the service controller when one exists.
 * Turning Wi-Fi on adds a half-second pause before the switch; with Wi-Fi off the sensors are
 * switched at once. stopSensors turns all four sensor kinds off.
 */
package app.auth;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.service.NaoServiceController;

import app.beacon.SdkConfig;

public class SensorController {

  private static final SensorController INSTANCE = new SensorController();

  public static final SensorController getInstance() {
    return INSTANCE;
  }

  public void startSensors (SdkConfig appState) {
    if (appState.isWifiEnabled()) {
      try {
        // This blocks the calling thread for 500 ms before the sensors are switched. If it is
        // interrupted, the switch still happens.
        Thread.sleep(500l);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      Log .alwaysWarn(getClass().getName(), "startAllNecessarySensors");
      if (NaoServiceController.getInstance() != null)
        NaoServiceController.getInstance().switchSensors(appState.isMemsEnabled(), true, appState.isBleEnabled(), appState.isOsLocEnabled());
    } else
      if (NaoServiceController.getInstance() != null)
        NaoServiceController.getInstance().switchSensors(appState.isMemsEnabled(), appState.isWifiEnabled(), appState.isBleEnabled(), appState.isOsLocEnabled());
  }

  public void stopSensors() {
    Log .alwaysWarn(getClass().getName(), "stopAllSensors");
    if (NaoServiceController.getInstance() != null)
      NaoServiceController.getInstance().switchSensors(false, false, false, false);
  }

}
