/*
 * Holds the latest position fix and fix status, and pushes each new fix to every registered
 * listener. updateLocation stores the fix before notifying, so listeners can read it back at once.
 * Changing the fix status notifies no one.
 */
package app.auth;

import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import app.beacon.PositionFix;

import java.util.ArrayList;
import java.util.List;

public class LocationDispatcher {
  private List listeners = new ArrayList();
  private PositionFix location;
  private TNAOFIXSTATUS fixStatus;

  public void addListener (LocationListener2 l) { listeners.add(l); }

  private void notifyListeners() {
    // Listeners are called in the order they were added, on the thread that called updateLocation.
    for ( LocationListener2 next : (List< LocationListener2>) listeners )
      next.onLocationChanged(location);
  }

  public TNAOFIXSTATUS getFixStatus() {
    return this.fixStatus;
  }

  public void updateLocation(PositionFix pos) {
    this.location = pos;
    notifyListeners();
  }

  public void setFixStatus(TNAOFIXSTATUS status) {
    this.fixStatus = status;
  }
}
