/*
 * Callback that receives each new position fix from a dispatcher.
 */
package app.auth;

import app.beacon.PositionFix;

public interface LocationListener2 {
  public void onLocationChanged(PositionFix pos);
}
