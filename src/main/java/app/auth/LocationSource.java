/*
 * Read side of a location provider: its latest fix, or none.
 */
package app.auth;

import app.beacon.PositionFix;

public interface LocationSource {
  public PositionFix getLocation();
}
