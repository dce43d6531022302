package app.res;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class Drawables {
    public static int cardBackground = R.drawable.card_background;
    public static int healthCritical = R.drawable.health_critical;
    public static int healthHealthy = R.drawable.health_healthy;
    public static int healthOther = R.drawable.health_other;
    public static int healthWarning = R.drawable.health_warning;
}
