package app.res;

/**
 * Not final, so this value cannot appear as a switch case label.
 */
public abstract class ArrayRes {
    public static int array_a = 2131689472;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int bug_severities = R.array.bug_severities;
    public static int dialogIcon = R.drawable.dialog_icon;
    public static int notificationIcon = R.drawable.notification_icon;
}
