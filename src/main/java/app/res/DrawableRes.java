/*
 * Holds mutable drawable ids: letter-named int literals, then fields copied from the generated R
 * drawable entries when the class initializes. The R group covers 27 numbered icon types and
 * eleven mode_ drawables. It also holds the three map_mode_ drawables under single-letter names,
 * plus several icon and button drawables. Fields are static and non-final, so a reassignment is
 * visible to every later reader.
 */
package app.res;

public abstract class DrawableRes {
    /**
     * In value order the literals run drawable_a to drawable_z, then drawable_A to drawable_V;
     * drawable_z is 2131231012 and drawable_A is 2131231013, where the lowercase run hands over.
     */
    public static int drawable_A = 2131231013;
    public static int drawable_B = 2131231014;
    public static int drawable_C = 2131231015;
    public static int drawable_D = 2131231026;
    public static int drawable_E = 2131231040;
    public static int drawable_F = 2131231041;
    public static int drawable_G = 2131231042;
    public static int drawable_H = 2131231131;
    public static int drawable_I = 2131231133;
    public static int drawable_J = 2131231137;
    public static int drawable_K = 2131231148;
    public static int drawable_L = 2131231175;
    public static int drawable_M = 2131231177;
    public static int drawable_N = 2131231178;
    public static int drawable_O = 2131231179;
    public static int drawable_P = 2131231180;
    public static int drawable_Q = 2131231185;
    public static int drawable_R = 2131231190;
    public static int drawable_S = 2131231191;
    public static int drawable_T = 2131231193;
    public static int drawable_U = 2131231194;
    public static int drawable_V = 2131231195;
    public static int drawable_a = 2131230874;
    public static int drawable_b = 2131230875;
    public static int drawable_c = 2131230876;
    public static int drawable_d = 2131230879;
    public static int drawable_e = 2131230881;
    public static int drawable_f = 2131230883;
    public static int drawable_g = 2131230885;
    public static int drawable_h = 2131230888;
    public static int drawable_i = 2131230890;
    public static int drawable_j = 2131230891;
    public static int drawable_k = 2131230893;
    public static int drawable_l = 2131230896;
    public static int drawable_m = 2131230898;
    public static int drawable_n = 2131230901;
    public static int drawable_o = 2131230903;
    /**
     * Gaps are uneven: drawable_o is 2131230903 and drawable_p is 2131230948, 45 apart, so ids
     * can't be computed from neighbours.
     */
    public static int drawable_p = 2131230948;
    public static int drawable_q = 2131230958;
    public static int drawable_r = 2131230960;
    public static int drawable_s = 2131230975;
    public static int drawable_t = 2131230977;
    public static int drawable_u = 2131230978;
    public static int drawable_v = 2131230982;
    public static int drawable_w = 2131231004;
    public static int drawable_x = 2131231005;
    public static int drawable_y = 2131231011;
    public static int drawable_z = 2131231012;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int ICON_TYPE_0 = R.drawable.icon_type_0;
    /**
     * ICON_TYPE_n reads R.drawable.icon_type_n for every n from 0 to 26, 27 fields in all. These
     * are separate fields rather than an array, so code that picks an icon by number must map the
     * number to a field itself, and a new type needs a new field here.
     */
    public static int ICON_TYPE_1 = R.drawable.icon_type_1;
    public static int ICON_TYPE_2 = R.drawable.icon_type_2;
    public static int ICON_TYPE_3 = R.drawable.icon_type_3;
    public static int ICON_TYPE_4 = R.drawable.icon_type_4;
    public static int ICON_TYPE_5 = R.drawable.icon_type_5;
    public static int ICON_TYPE_6 = R.drawable.icon_type_6;
    public static int ICON_TYPE_7 = R.drawable.icon_type_7;
    public static int ICON_TYPE_8 = R.drawable.icon_type_8;
    public static int ICON_TYPE_9 = R.drawable.icon_type_9;
    public static int ICON_TYPE_10 = R.drawable.icon_type_10;
    public static int ICON_TYPE_11 = R.drawable.icon_type_11;
    public static int ICON_TYPE_12 = R.drawable.icon_type_12;
    public static int ICON_TYPE_13 = R.drawable.icon_type_13;
    public static int ICON_TYPE_14 = R.drawable.icon_type_14;
    public static int ICON_TYPE_15 = R.drawable.icon_type_15;
    public static int ICON_TYPE_16 = R.drawable.icon_type_16;
    public static int ICON_TYPE_17 = R.drawable.icon_type_17;
    public static int ICON_TYPE_18 = R.drawable.icon_type_18;
    public static int ICON_TYPE_19 = R.drawable.icon_type_19;
    public static int ICON_TYPE_20 = R.drawable.icon_type_20;
    public static int ICON_TYPE_21 = R.drawable.icon_type_21;
    public static int ICON_TYPE_22 = R.drawable.icon_type_22;
    public static int ICON_TYPE_23 = R.drawable.icon_type_23;
    public static int ICON_TYPE_24 = R.drawable.icon_type_24;
    public static int ICON_TYPE_25 = R.drawable.icon_type_25;
    /**
     * ICON_TYPE_26 is the highest; an index of 27 has no field here.
     */
    public static int ICON_TYPE_26 = R.drawable.icon_type_26;
    /**
     * Each mode field reads R.drawable.mode_ plus its name in lower case; for example,
     * TAG_ACTIVATION reads mode_tag_activation.
     */
    public static int BEACON_CONF = R.drawable.mode_beacon_conf;
    public static int BEACON_EMULATION = R.drawable.mode_beacon_emulation;
    public static int CALIBRATION = R.drawable.mode_calibration;
    public static int DEMO = R.drawable.mode_demo;
    public static int EVALUATION = R.drawable.mode_evaluation;
    public static int GRAPH_EDIT = R.drawable.mode_graph_edit;
    public static int INFRA_CHECK = R.drawable.mode_infra_check;
    public static int INFRA_INSTALL = R.drawable.mode_infra_install;
    public static int QUALITY_CONTROL = R.drawable.mode_quality_control;
    public static int TAG_ACTIVATION = R.drawable.mode_tag_activation;
    public static int TRACKING = R.drawable.mode_tracking;
    /**
     * E, F and G read map_mode_indoor, map_mode_outdoor and map_mode_outdoor_on_graph; they are
     * separate from drawable_E, drawable_F and drawable_G, which are fixed literals.
     */
    public static int E = R.drawable.map_mode_indoor;
    public static int F = R.drawable.map_mode_outdoor;
    public static int G = R.drawable.map_mode_outdoor_on_graph;
    public static int ic_label = R.drawable.ic_label;
    public static int playIcon = R.drawable.play_icon;
    public static int stopIcon = R.drawable.stop_icon;
    /**
     * The three button fields read drawables whose R names are the snake_case forms of the field
     * names; for example, reRegisterButton reads re_register_button.
     */
    public static int qualityControlButton = R.drawable.quality_control_button;
    public static int reRegisterButton = R.drawable.re_register_button;
    public static int tagActivationButton = R.drawable.tag_activation_button;
}
