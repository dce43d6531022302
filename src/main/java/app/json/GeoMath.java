/*
 * Static helpers that convert and wrap angles and measure great-circle distance on a sphere of
 * radius 6,371,000 m.
 */
package app.json;

import static java.lang.Math.PI;

public abstract class GeoMath {

  public static double  toRadians(double degree){
    return degree * (PI / 180);
  }

  public static float toDegrees(double rad) {
    // rad is cast to float before the multiply, so the result has only float precision.
    return (float) rad * 180 / (float) PI;
  }

  public static double wrapRadians(float rad) {
    return wrapAngleDelta(PI * 2, rad);
  }

  /** An angle in radians brought within one turn of zero. */
  public static double normalizeAngle(float rad) {
    return wrapRadians(rad);
  }

  /** A map orientation in degrees as a rotation in radians. */
  public static double toRotation(double degree) {
    return toRadians(degree);
  }

  /**
   * Adds or removes at most one turn: with twoPI equal to 2π, a delta of 4 becomes about -2.28,
   * but 10 only drops to about 3.72.
   */
  public static double wrapAngleDelta(double twoPI, double delta) {
    if (delta > twoPI / 2) {
      delta -= twoPI;
    }
    if (delta < -twoPI / 2) {
      delta += twoPI;
    }
    return delta;
  }

  public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
    double sin1 = Math.sin(lat1 * PI / 180);
    double sin2 = Math.sin(lat2 * PI / 180);
    double cos1 = Math.cos(lat1 * PI / 180);
    double cos2 = Math.cos(lat2 * PI / 180);
    double deltaLon = lon1 * PI / 180 - lon2 * PI / 180;
    double cos3 = Math.cos(deltaLon);
    // This is the cosine of the central angle, from the spherical law of cosines. Clamping stops
    // rounding just outside [-1, 1] from making acos return NaN. One degree of latitude comes to
    // about 111,195 m.
    double cos4 = sin1 * sin2 + cos1 * cos2 * cos3;
    // Earth radius in meters
    double acos = Math.acos(clamp(cos4, -1, 1)) * 6.371E06;
    return acos;
  }

  public static double square(double i){
    return i * i;
  }

  public static double clamp(double i, double min, double max){
    double out = i;
    if(out < min){
      out = min;
    }
    else if(out > max){
      out = max;
    }
    return out;
  }
}
