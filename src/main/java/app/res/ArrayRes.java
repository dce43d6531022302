package app.res;

/**
 * Not final, so this value cannot appear as a switch case label.
 */
public abstract class ArrayRes {
    public static int array_a = 2131689472;
}
