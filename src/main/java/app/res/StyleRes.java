/*
 * Holds mutable int ids: many letter-named style literals, then fields copied from the generated R
 * class when the class initializes. The R group holds one style id, and all of its other fields
 * are string ids, including two default URL strings and a logger key string. These are resource
 * ids, not the text itself; a caller must resolve a string id through Android's Resources to get
 * its value.
 */
package app.res;

public abstract class StyleRes {
    /**
     * By value the literals run style_a to style_z, style_A to style_Z, style_a0 to style_z0, then
     * style_A0 to style_W0. Each run starts above the end of the previous one; for example,
     * style_z is 2131886167 and style_A is 2131886190.
     */
    public static int style_A = 2131886190;
    /**
     * style_A0 is declared next to style_A but sits far above it in value (2131886471 against
     * 2131886190), so declaration order says nothing about closeness.
     */
    public static int style_A0 = 2131886471;
    public static int style_B = 2131886191;
    public static int style_B0 = 2131886474;
    public static int style_C = 2131886220;
    public static int style_C0 = 2131886476;
    public static int style_D = 2131886221;
    public static int style_D0 = 2131886486;
    public static int style_E = 2131886224;
    public static int style_E0 = 2131886501;
    public static int style_F = 2131886227;
    public static int style_F0 = 2131886502;
    public static int style_G = 2131886228;
    public static int style_G0 = 2131886508;
    public static int style_H = 2131886234;
    public static int style_H0 = 2131886509;
    public static int style_I = 2131886235;
    public static int style_I0 = 2131886511;
    public static int style_J = 2131886236;
    public static int style_J0 = 2131886512;
    public static int style_K = 2131886237;
    public static int style_K0 = 2131886513;
    public static int style_L = 2131886241;
    public static int style_L0 = 2131886515;
    public static int style_M = 2131886248;
    public static int style_M0 = 2131886516;
    public static int style_N = 2131886249;
    public static int style_N0 = 2131886517;
    public static int style_O = 2131886254;
    public static int style_O0 = 2131886518;
    public static int style_P = 2131886255;
    public static int style_P0 = 2131886519;
    public static int style_Q = 2131886257;
    public static int style_Q0 = 2131886520;
    public static int style_R = 2131886258;
    public static int style_R0 = 2131886521;
    public static int style_S = 2131886259;
    public static int style_S0 = 2131886522;
    public static int style_T = 2131886261;
    public static int style_T0 = 2131886529;
    public static int style_U = 2131886262;
    public static int style_U0 = 2131886530;
    public static int style_V = 2131886263;
    public static int style_V0 = 2131886531;
    public static int style_W = 2131886264;
    public static int style_W0 = 2131886532;
    /**
     * From style_X on there are no matching X0, Y0 or Z0 fields; the uppercase 0 run ends at
     * style_W0.
     */
    public static int style_X = 2131886265;
    public static int style_Y = 2131886266;
    public static int style_Z = 2131886269;
    /**
     * style_a (2131886109) is the smallest literal in this class.
     */
    public static int style_a = 2131886109;
    public static int style_a0 = 2131886291;
    public static int style_b = 2131886110;
    public static int style_b0 = 2131886292;
    public static int style_c = 2131886111;
    public static int style_c0 = 2131886293;
    public static int style_d = 2131886112;
    public static int style_d0 = 2131886294;
    public static int style_e = 2131886113;
    public static int style_e0 = 2131886299;
    public static int style_f = 2131886115;
    public static int style_f0 = 2131886300;
    public static int style_g = 2131886116;
    public static int style_g0 = 2131886302;
    public static int style_h = 2131886122;
    public static int style_h0 = 2131886312;
    public static int style_i = 2131886123;
    public static int style_i0 = 2131886328;
    public static int style_j = 2131886125;
    public static int style_j0 = 2131886331;
    public static int style_k = 2131886126;
    public static int style_k0 = 2131886332;
    public static int style_l = 2131886128;
    public static int style_l0 = 2131886334;
    public static int style_m = 2131886131;
    public static int style_m0 = 2131886335;
    public static int style_n = 2131886132;
    public static int style_n0 = 2131886343;
    public static int style_o = 2131886134;
    public static int style_o0 = 2131886348;
    public static int style_p = 2131886137;
    public static int style_p0 = 2131886351;
    public static int style_q = 2131886138;
    public static int style_q0 = 2131886352;
    public static int style_r = 2131886139;
    public static int style_r0 = 2131886377;
    public static int style_s = 2131886141;
    public static int style_s0 = 2131886378;
    public static int style_t = 2131886142;
    /**
     * style_s0 is 2131886378 and style_t0 is 2131886456, a gap of 78, so neighbouring names are
     * not consecutive ids.
     */
    public static int style_t0 = 2131886456;
    public static int style_u = 2131886156;
    public static int style_u0 = 2131886457;
    public static int style_v = 2131886157;
    public static int style_v0 = 2131886458;
    public static int style_w = 2131886158;
    public static int style_w0 = 2131886459;
    public static int style_x = 2131886165;
    public static int style_x0 = 2131886460;
    public static int style_y = 2131886166;
    public static int style_y0 = 2131886461;
    public static int style_z = 2131886167;
    /**
     * style_z0 (2131886469) is two below style_A0 (2131886471), where the lowercase 0 run hands
     * over to the uppercase 0 run.
     */
    public static int style_z0 = 2131886469;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int FullScreenDialog = R.style.FullScreenDialog;
    /**
     * appName and every field after it read R.string, so they hold string ids, unlike
     * FullScreenDialog just above, which reads R.style.
     */
    public static int appName = R.string.app_name;
    public static int cancel = R.string.cancel;
    public static int completedBoxesLabel = R.string.completedBoxesLabel;
    public static int completionMessage = R.string.completionMessage;
    public static int completionTitle = R.string.completionTitle;
    public static int configurationMissing = R.string.configurationMissing;
    public static int confirm = R.string.confirm;
    public static int confirmMessage = R.string.confirmMessage;
    /**
     * These two hold ids of the default EU and US root URL strings; the URL text lives in the
     * string resources, and the fields are independent, so changing one leaves the other.
     */
    public static int defaultDistRootEuUrl = R.string.defaultDistRootEuUrl;
    public static int defaultDistRootUsUrl = R.string.defaultDistRootUsUrl;
    /**
     * The field i reads R.string.ble_gap_stop; its name doesn't match the resource, so search by
     * the R name when tracing uses.
     */
    public static int i = R.string.ble_gap_stop;
    /**
     * Holds only the id of the loggerSecretKey string, not its text.
     */
    public static int loggerSecretKey = R.string.loggerSecretKey;
    public static int macMissing = R.string.macMissing;
    public static int okLabel = R.string.okLabel;
    public static int overallCountLabel = R.string.overallCountLabel;
    public static int proceed = R.string.proceed;
    public static int progressLabel = R.string.progressLabel;
    public static int retrying = R.string.retrying;
    public static int secondaryCountLabel = R.string.secondaryCountLabel;
    public static int serviceUnavailable = R.string.serviceUnavailable;
    public static int synchronize = R.string.synchronize;
}
