package app.res;

/**
 * Values rise with the name from id_a to id_t but have gaps, e.g. id_i 2131099769 then id_j
 * 2131100426.
 */
public abstract class IdRes {
    public static int id_a = 2131099708;
    public static int id_b = 2131099757;
    public static int id_c = 2131099758;
    public static int id_d = 2131099759;
    public static int id_e = 2131099760;
    public static int id_f = 2131099761;
    public static int id_g = 2131099763;
    public static int id_h = 2131099764;
    public static int id_i = 2131099769;
    public static int id_j = 2131100426;
    public static int id_k = 2131100436;
    public static int id_l = 2131100442;
    public static int id_m = 2131100443;
    public static int id_n = 2131100446;
    public static int id_o = 2131100448;
    public static int id_p = 2131100449;
    public static int id_q = 2131100465;
    public static int id_r = 2131100466;
    public static int id_s = 2131100473;
    public static int id_t = 2131100474;
}
