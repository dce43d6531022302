package app.res;

/**
 * Although abstract, the class has no abstract members, and this field stays mutable.
 */
public abstract class BoolRes {
    public static int bool_a = 2131951913;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int dialogTheme = R.style.ReplayDialogTheme;
}
