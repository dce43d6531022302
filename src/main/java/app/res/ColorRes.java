/*
 * Holds mutable int resource ids in two groups: fixed literals named by letter, and fields copied
 * from the generated R class when this class initializes. The R group holds layout ids as well as
 * color ids. The literals keep their values whatever the build assigns, while the R-based fields
 * follow the generated class. Every field is static and non-final, so any code may overwrite one,
 * and every later reader sees the new value.
 */
package app.res;

public abstract class ColorRes {
    /**
     * In value order the literal names run color_a to color_z, then color_A to color_Z, then
     * color_a0 and color_b0.
     */
    public static int color_A = 2131492939;
    public static int color_B = 2131492942;
    public static int color_C = 2131492943;
    public static int color_D = 2131492949;
    public static int color_E = 2131492950;
    public static int color_F = 2131492951;
    public static int color_G = 2131492954;
    public static int color_H = 2131493001;
    public static int color_I = 2131493002;
    public static int color_J = 2131493003;
    public static int color_K = 2131493011;
    public static int color_L = 2131493012;
    public static int color_M = 2131493013;
    public static int color_N = 2131493015;
    public static int color_O = 2131493016;
    public static int color_P = 2131493017;
    public static int color_Q = 2131493018;
    public static int color_R = 2131493022;
    public static int color_S = 2131493023;
    public static int color_T = 2131493024;
    public static int color_U = 2131493025;
    public static int color_V = 2131493026;
    public static int color_W = 2131493027;
    public static int color_X = 2131493028;
    public static int color_Y = 2131493030;
    public static int color_Z = 2131493032;
    public static int color_a = 2131492892;
    public static int color_a0 = 2131493033;
    public static int color_b = 2131492893;
    public static int color_b0 = 2131493035;
    public static int color_c = 2131492894;
    public static int color_d = 2131492895;
    public static int color_e = 2131492896;
    public static int color_f = 2131492897;
    public static int color_g = 2131492898;
    public static int color_h = 2131492899;
    public static int color_i = 2131492900;
    public static int color_j = 2131492901;
    public static int color_k = 2131492902;
    public static int color_l = 2131492903;
    public static int color_m = 2131492904;
    /**
     * Values are not contiguous: color_m is 2131492904 and color_n is 2131492906, so no id here
     * can be derived from a neighbour by adding an offset.
     */
    public static int color_n = 2131492906;
    public static int color_o = 2131492907;
    public static int color_p = 2131492908;
    public static int color_q = 2131492909;
    public static int color_r = 2131492910;
    public static int color_s = 2131492911;
    public static int color_t = 2131492912;
    public static int color_u = 2131492913;
    public static int color_v = 2131492914;
    public static int color_w = 2131492915;
    public static int color_x = 2131492933;
    public static int color_y = 2131492936;
    /**
     * color_z (2131492938) is one below color_A (2131492939), where the lowercase run hands over
     * to the uppercase run in value order.
     */
    public static int color_z = 2131492938;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int LIST_ITEM = R.layout.list_item;
    /**
     * Holds the same id as LayoutRes.spinner_item, since both read R.layout.spinner_item;
     * overwriting one of the two fields leaves the other unchanged.
     */
    public static int SPINNER_ITEM = R.layout.spinner_item;
    public static int activationLayout = R.layout.activation_layout;
    public static int filterDialog = R.layout.filter_dialog;
    public static int filterList = R.layout.filter_list;
    public static int fragment_beacon_detail = R.layout.fragment_beacon_detail;
    public static int fragment_beacon_items = R.layout.fragment_beacon_items;
    public static int fragment_beacon_log = R.layout.fragment_beacon_log;
    public static int fragment_beacon_states = R.layout.fragment_beacon_states;
    public static int fragment_quality_tabs = R.layout.fragment_quality_tabs;
    public static int htmlDialog = R.layout.html_dialog;
    public static int labelInput = R.layout.label_input;
    public static int listLayout = R.layout.list_layout;
    public static int mission = R.layout.mission;
    /**
     * Field names don't always match R names: missionListItem reads R.layout.mission_item, so
     * trace uses by the R name.
     */
    public static int missionListItem = R.layout.mission_item;
    public static int missionPickerDialog = R.layout.mission_picker_dialog;
    public static int optionsLayout = R.layout.options_layout;
    public static int progressLayout = R.layout.progress_layout;
    public static int replay = R.layout.replay;
    /**
     * From here to the end of the class the fields read R.color instead of R.layout.
     */
    public static int beta_badge = R.color.beta_badge;
    public static int buttonBackground = R.color.buttonBackground;
    public static int disabled_text = R.color.disabled_text;
    public static int key_badge = R.color.key_badge;
    public static int popup_background = R.color.popup_background;
    public static int prod_badge = R.color.prod_badge;
    public static int role_badge = R.color.role_badge;
}
