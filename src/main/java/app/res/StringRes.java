package app.res;

/**
 * Fields are not final, so they are not compile-time constants. They cannot serve as switch case
 * labels or annotation values, and a reassignment anywhere changes what every later read returns.
 * In value order, names run a to z, then A to Z, then the same letters with suffix 0, then 1, and
 * so on. The source lists them alphabetically instead, so neighbouring lines are rarely
 * neighbouring values.
 */
public abstract class StringRes {
    /**
     * Follows string_z (2131296384) with one number skipped. Gaps like this mean no field can be
     * derived from another by adding an offset.
     */
    public static int string_A = 2131296386;
    /**
     * Follows string_z0, 2131296532. The uppercase run with suffix 0 ends at string_Z0,
     * 2131296600.
     */
    public static int string_A0 = 2131296533;
    /**
     * Follows string_z1 (2131296672) by one. The run ends at string_Z1, 2131296703.
     */
    public static int string_A1 = 2131296673;
    /**
     * Follows string_z2, 2131296790, and the run ends at string_Z2, 2131296876.
     */
    public static int string_A2 = 2131296791;
    /**
     * Follows string_z3, 2131296947, and the run ends at string_Z3, 2131296985.
     */
    public static int string_A3 = 2131296948;
    /**
     * Follows string_z4, 2131297100, and the run ends at string_Z4, 2131297143.
     */
    public static int string_A4 = 2131297102;
    public static int string_B = 2131296387;
    public static int string_B0 = 2131296534;
    public static int string_B1 = 2131296674;
    public static int string_B2 = 2131296793;
    public static int string_B3 = 2131296949;
    public static int string_B4 = 2131297103;
    public static int string_C = 2131296388;
    public static int string_C0 = 2131296538;
    public static int string_C1 = 2131296675;
    public static int string_C2 = 2131296794;
    public static int string_C3 = 2131296950;
    public static int string_C4 = 2131297104;
    public static int string_D = 2131296389;
    public static int string_D0 = 2131296540;
    public static int string_D1 = 2131296676;
    public static int string_D2 = 2131296795;
    public static int string_D3 = 2131296951;
    public static int string_D4 = 2131297105;
    public static int string_E = 2131296390;
    public static int string_E0 = 2131296541;
    public static int string_E1 = 2131296677;
    public static int string_E2 = 2131296796;
    public static int string_E3 = 2131296952;
    public static int string_E4 = 2131297106;
    public static int string_F = 2131296391;
    public static int string_F0 = 2131296542;
    public static int string_F1 = 2131296678;
    public static int string_F2 = 2131296797;
    public static int string_F3 = 2131296953;
    public static int string_F4 = 2131297107;
    public static int string_G = 2131296392;
    public static int string_G0 = 2131296543;
    public static int string_G1 = 2131296680;
    public static int string_G2 = 2131296798;
    public static int string_G3 = 2131296954;
    public static int string_G4 = 2131297108;
    public static int string_H = 2131296393;
    public static int string_H0 = 2131296545;
    public static int string_H1 = 2131296681;
    public static int string_H2 = 2131296799;
    public static int string_H3 = 2131296955;
    public static int string_H4 = 2131297109;
    public static int string_I = 2131296394;
    public static int string_I0 = 2131296549;
    public static int string_I1 = 2131296683;
    public static int string_I2 = 2131296807;
    public static int string_I3 = 2131296956;
    public static int string_I4 = 2131297110;
    public static int string_J = 2131296401;
    public static int string_J0 = 2131296550;
    public static int string_J1 = 2131296684;
    public static int string_J2 = 2131296808;
    public static int string_J3 = 2131296957;
    public static int string_J4 = 2131297111;
    public static int string_K = 2131296402;
    public static int string_K0 = 2131296561;
    public static int string_K1 = 2131296686;
    public static int string_K2 = 2131296809;
    public static int string_K3 = 2131296958;
    public static int string_K4 = 2131297112;
    public static int string_L = 2131296403;
    public static int string_L0 = 2131296563;
    public static int string_L1 = 2131296687;
    public static int string_L2 = 2131296810;
    public static int string_L3 = 2131296959;
    public static int string_L4 = 2131297113;
    public static int string_M = 2131296405;
    public static int string_M0 = 2131296572;
    public static int string_M1 = 2131296688;
    public static int string_M2 = 2131296812;
    public static int string_M3 = 2131296960;
    public static int string_M4 = 2131297114;
    public static int string_N = 2131296406;
    public static int string_N0 = 2131296574;
    public static int string_N1 = 2131296689;
    public static int string_N2 = 2131296813;
    public static int string_N3 = 2131296961;
    public static int string_N4 = 2131297115;
    public static int string_O = 2131296408;
    public static int string_O0 = 2131296576;
    public static int string_O1 = 2131296690;
    public static int string_O2 = 2131296814;
    public static int string_O3 = 2131296962;
    public static int string_O4 = 2131297116;
    public static int string_P = 2131296412;
    public static int string_P0 = 2131296577;
    public static int string_P1 = 2131296691;
    public static int string_P2 = 2131296815;
    public static int string_P3 = 2131296963;
    public static int string_P4 = 2131297117;
    public static int string_Q = 2131296413;
    public static int string_Q0 = 2131296580;
    public static int string_Q1 = 2131296692;
    public static int string_Q2 = 2131296817;
    public static int string_Q3 = 2131296964;
    public static int string_Q4 = 2131297118;
    public static int string_R = 2131296423;
    public static int string_R0 = 2131296581;
    public static int string_R1 = 2131296693;
    public static int string_R2 = 2131296818;
    public static int string_R3 = 2131296972;
    public static int string_R4 = 2131297119;
    public static int string_S = 2131296424;
    public static int string_S0 = 2131296585;
    public static int string_S1 = 2131296695;
    public static int string_S2 = 2131296830;
    public static int string_S3 = 2131296973;
    public static int string_S4 = 2131297120;
    public static int string_T = 2131296427;
    public static int string_T0 = 2131296587;
    public static int string_T1 = 2131296696;
    public static int string_T2 = 2131296849;
    public static int string_T3 = 2131296974;
    public static int string_T4 = 2131297121;
    public static int string_U = 2131296429;
    public static int string_U0 = 2131296589;
    public static int string_U1 = 2131296697;
    public static int string_U2 = 2131296853;
    public static int string_U3 = 2131296976;
    public static int string_U4 = 2131297122;
    public static int string_V = 2131296436;
    public static int string_V0 = 2131296591;
    public static int string_V1 = 2131296698;
    public static int string_V2 = 2131296861;
    public static int string_V3 = 2131296977;
    public static int string_V4 = 2131297131;
    public static int string_W = 2131296440;
    public static int string_W0 = 2131296592;
    public static int string_W1 = 2131296699;
    public static int string_W2 = 2131296871;
    public static int string_W3 = 2131296978;
    public static int string_W4 = 2131297132;
    public static int string_X = 2131296441;
    public static int string_X0 = 2131296593;
    public static int string_X1 = 2131296700;
    public static int string_X2 = 2131296872;
    public static int string_X3 = 2131296979;
    public static int string_X4 = 2131297133;
    public static int string_Y = 2131296442;
    public static int string_Y0 = 2131296594;
    public static int string_Y1 = 2131296702;
    public static int string_Y2 = 2131296874;
    public static int string_Y3 = 2131296980;
    public static int string_Y4 = 2131297134;
    public static int string_Z = 2131296446;
    public static int string_Z0 = 2131296600;
    public static int string_Z1 = 2131296703;
    public static int string_Z2 = 2131296876;
    public static int string_Z3 = 2131296985;
    public static int string_Z4 = 2131297143;
    /**
     * Lowest value in the class. The lowercase run without a suffix spans 2131296305 to
     * 2131296384.
     */
    public static int string_a = 2131296305;
    /**
     * Next after string_Z, 2131296446, so each digit suffix begins only when the previous
     * uppercase run has ended.
     */
    public static int string_a0 = 2131296447;
    /**
     * Follows string_Z0, 2131296600, by exactly one.
     */
    public static int string_a1 = 2131296601;
    /**
     * Follows string_Z1, 2131296703, skipping one number.
     */
    public static int string_a2 = 2131296705;
    /**
     * Follows string_Z2, 2131296876, skipping one number.
     */
    public static int string_a3 = 2131296878;
    /**
     * Follows string_Z3, 2131296985, after a gap of four numbers.
     */
    public static int string_a4 = 2131296990;
    /**
     * Suffix 5 exists only for a to h. string_h5, 2131297165, is the highest value in the class.
     */
    public static int string_a5 = 2131297144;
    public static int string_b = 2131296312;
    public static int string_b0 = 2131296456;
    public static int string_b1 = 2131296608;
    public static int string_b2 = 2131296706;
    public static int string_b3 = 2131296879;
    public static int string_b4 = 2131296991;
    public static int string_b5 = 2131297149;
    public static int string_c = 2131296328;
    public static int string_c0 = 2131296478;
    public static int string_c1 = 2131296609;
    public static int string_c2 = 2131296707;
    public static int string_c3 = 2131296880;
    public static int string_c4 = 2131297008;
    public static int string_c5 = 2131297155;
    public static int string_d = 2131296329;
    public static int string_d0 = 2131296479;
    public static int string_d1 = 2131296613;
    public static int string_d2 = 2131296708;
    public static int string_d3 = 2131296881;
    public static int string_d4 = 2131297009;
    public static int string_d5 = 2131297156;
    public static int string_e = 2131296330;
    public static int string_e0 = 2131296480;
    public static int string_e1 = 2131296614;
    public static int string_e2 = 2131296710;
    public static int string_e3 = 2131296882;
    public static int string_e4 = 2131297013;
    public static int string_e5 = 2131297159;
    public static int string_f = 2131296332;
    public static int string_f0 = 2131296481;
    public static int string_f1 = 2131296615;
    public static int string_f2 = 2131296711;
    public static int string_f3 = 2131296885;
    public static int string_f4 = 2131297017;
    public static int string_f5 = 2131297161;
    public static int string_g = 2131296334;
    public static int string_g0 = 2131296482;
    public static int string_g1 = 2131296616;
    public static int string_g2 = 2131296712;
    public static int string_g3 = 2131296890;
    public static int string_g4 = 2131297019;
    public static int string_g5 = 2131297162;
    public static int string_h = 2131296337;
    public static int string_h0 = 2131296483;
    public static int string_h1 = 2131296618;
    public static int string_h2 = 2131296738;
    public static int string_h3 = 2131296891;
    public static int string_h4 = 2131297024;
    public static int string_h5 = 2131297165;
    public static int string_i = 2131296343;
    public static int string_i0 = 2131296485;
    public static int string_i1 = 2131296627;
    public static int string_i2 = 2131296739;
    public static int string_i3 = 2131296896;
    public static int string_i4 = 2131297026;
    public static int string_j = 2131296344;
    public static int string_j0 = 2131296486;
    public static int string_j1 = 2131296628;
    public static int string_j2 = 2131296740;
    public static int string_j3 = 2131296898;
    public static int string_j4 = 2131297027;
    public static int string_k = 2131296346;
    public static int string_k0 = 2131296487;
    public static int string_k1 = 2131296632;
    public static int string_k2 = 2131296743;
    public static int string_k3 = 2131296900;
    public static int string_k4 = 2131297028;
    public static int string_l = 2131296354;
    public static int string_l0 = 2131296488;
    public static int string_l1 = 2131296638;
    public static int string_l2 = 2131296744;
    public static int string_l3 = 2131296907;
    public static int string_l4 = 2131297029;
    public static int string_m = 2131296358;
    public static int string_m0 = 2131296489;
    public static int string_m1 = 2131296639;
    public static int string_m2 = 2131296745;
    public static int string_m3 = 2131296909;
    public static int string_m4 = 2131297042;
    public static int string_n = 2131296359;
    public static int string_n0 = 2131296492;
    public static int string_n1 = 2131296643;
    public static int string_n2 = 2131296746;
    public static int string_n3 = 2131296910;
    public static int string_n4 = 2131297044;
    public static int string_o = 2131296364;
    public static int string_o0 = 2131296494;
    public static int string_o1 = 2131296645;
    public static int string_o2 = 2131296747;
    public static int string_o3 = 2131296911;
    public static int string_o4 = 2131297048;
    public static int string_p = 2131296365;
    public static int string_p0 = 2131296495;
    public static int string_p1 = 2131296647;
    public static int string_p2 = 2131296755;
    public static int string_p3 = 2131296912;
    public static int string_p4 = 2131297050;
    public static int string_q = 2131296366;
    public static int string_q0 = 2131296496;
    public static int string_q1 = 2131296649;
    public static int string_q2 = 2131296779;
    public static int string_q3 = 2131296914;
    public static int string_q4 = 2131297051;
    public static int string_r = 2131296369;
    public static int string_r0 = 2131296497;
    public static int string_r1 = 2131296661;
    public static int string_r2 = 2131296782;
    public static int string_r3 = 2131296919;
    public static int string_r4 = 2131297060;
    public static int string_s = 2131296370;
    public static int string_s0 = 2131296499;
    public static int string_s1 = 2131296663;
    public static int string_s2 = 2131296783;
    public static int string_s3 = 2131296920;
    public static int string_s4 = 2131297078;
    public static int string_t = 2131296372;
    public static int string_t0 = 2131296500;
    public static int string_t1 = 2131296664;
    public static int string_t2 = 2131296784;
    public static int string_t3 = 2131296921;
    public static int string_t4 = 2131297087;
    public static int string_u = 2131296373;
    public static int string_u0 = 2131296502;
    public static int string_u1 = 2131296666;
    public static int string_u2 = 2131296785;
    public static int string_u3 = 2131296938;
    public static int string_u4 = 2131297094;
    public static int string_v = 2131296377;
    public static int string_v0 = 2131296503;
    public static int string_v1 = 2131296667;
    public static int string_v2 = 2131296786;
    public static int string_v3 = 2131296939;
    public static int string_v4 = 2131297095;
    public static int string_w = 2131296378;
    public static int string_w0 = 2131296513;
    public static int string_w1 = 2131296668;
    public static int string_w2 = 2131296787;
    public static int string_w3 = 2131296943;
    public static int string_w4 = 2131297097;
    public static int string_x = 2131296379;
    public static int string_x0 = 2131296515;
    public static int string_x1 = 2131296670;
    public static int string_x2 = 2131296788;
    public static int string_x3 = 2131296945;
    public static int string_x4 = 2131297098;
    public static int string_y = 2131296380;
    public static int string_y0 = 2131296524;
    public static int string_y1 = 2131296671;
    public static int string_y2 = 2131296789;
    public static int string_y3 = 2131296946;
    public static int string_y4 = 2131297099;
    public static int string_z = 2131296384;
    public static int string_z0 = 2131296532;
    public static int string_z1 = 2131296672;
    public static int string_z2 = 2131296790;
    public static int string_z3 = 2131296947;
    public static int string_z4 = 2131297100;
}
