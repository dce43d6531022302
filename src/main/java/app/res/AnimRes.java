/*
 * Holds one mutable animation resource id as a plain int literal.
 */
package app.res;

public abstract class AnimRes {
    public static int anim_a = 2131623936;
}
