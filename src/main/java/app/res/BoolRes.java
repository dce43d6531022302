package app.res;

/**
 * Although abstract, the class has no abstract members, and this field stays mutable.
 */
public abstract class BoolRes {
    public static int bool_a = 2131951913;
}
