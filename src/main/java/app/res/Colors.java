package app.res;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class Colors {
    public static int beaconBusy = R.color.beaconBusy;
    public static int beaconErrored = R.color.beaconErrored;
    public static int beaconIdle = R.color.beaconIdle;
    public static int beaconNotApplicable = R.color.beaconNotApplicable;
    public static int beaconProcessed = R.color.beaconProcessed;
    public static int beaconSeen = R.color.beaconSeen;
}
