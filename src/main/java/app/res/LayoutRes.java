package app.res;

/**
 * Fields here are not final, so they can be reassigned at runtime.
 */
public abstract class LayoutRes {
    public static int layout_a = 2130903042;
}
