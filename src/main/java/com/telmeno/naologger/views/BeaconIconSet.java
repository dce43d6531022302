/*
 * Loads a fixed set of 27 bitmap icons from app resources once, in the constructor, and serves
 * them either by numbered getter or by an integer type 0 to 26 through getIconForIndex. Size
 * queries return each drawable's intrinsic width or height, so callers can lay things out without
 * touching the bitmaps. The named size methods at the end forward to particular numbered icons. A
 * separate map ties eleven fixed label strings to DrawableRes constants. Every icon field is
 * final, so after construction the only mutable state is the label map, which is handed out
 * directly.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.res.DrawableRes;

import java.util.HashMap;

public class BeaconIconSet {
    /**
     * These six getters (13, 14, 16, 20, 21, 22) are private, so outside this class those
     * drawables can be reached only through getIconForIndex or getIconBitmapAt. The size methods
     * for 16, 20 and 21 also give their dimensions.
     */
    private BitmapDrawable getIcon20() {
        return icon20;
    }

    private BitmapDrawable getIcon13() {
        return icon13;
    }

    private BitmapDrawable getIcon16() {
        return icon16;
    }

    private BitmapDrawable getIcon22() {
        return icon22;
    }

    private BitmapDrawable getIcon14() {
        return icon14;
    }

    private BitmapDrawable getIcon21() {
        return icon21;
    }

    public BitmapDrawable getIcon18() {
        return icon18;
    }

    /**
     * Some size methods read the field and others call the getter. Both give the same value
     * because each getter just returns its field.
     */
    public int getIcon5Height() {
        return icon5.getIntrinsicHeight();
    }

    public int getIcon5Width() {
        return icon5.getIntrinsicWidth();
    }

    public BitmapDrawable getIcon12() {
        return icon12;
    }

    public BitmapDrawable getIcon9() {
        return icon9;
    }

    public int getIcon20Height() {
        return icon20.getIntrinsicHeight();
    }

    public int getIcon20Width() {
        return icon20.getIntrinsicWidth();
    }

    public BitmapDrawable getIcon1() {
        return icon1;
    }

    public int getIcon1Height() {
        return getIcon1().getIntrinsicHeight();
    }

    public int getIcon1Width() {
        return getIcon1().getIntrinsicWidth();
    }

    public BitmapDrawable getIcon11() {
        return icon11;
    }

    public int getIcon11Height() {
        return getIcon11().getIntrinsicHeight();
    }

    public int getIcon11Width() {
        return getIcon11().getIntrinsicWidth();
    }

    public int getIcon16Height() {
        return icon16.getIntrinsicHeight();
    }

    public int getIcon16Width() {
        return icon16.getIntrinsicWidth();
    }

    public BitmapDrawable getIcon25() {
        return icon25;
    }

    public BitmapDrawable getIcon23() {
        return icon23;
    }

    /**
     * Looks the icon up by type, then reads its intrinsic height. A type outside 0 to 26 makes
     * getIconForIndex return null, so this throws NullPointerException. For example,
     * getIconHeightAt(27) fails rather than returning 0.
     */
    public int getIconHeightAt(int iconType) {
        return getIconForIndex(iconType).getIntrinsicHeight();
    }

    /**
     * Same lookup as getIconHeightAt, with the same NullPointerException for a type outside 0 to
     * 26.
     */
    public int getIconWidthAt(int iconType) {
        return getIconForIndex(iconType).getIntrinsicWidth();
    }

    public BitmapDrawable getIcon24() {
        return icon24;
    }

    public int getIcon2Height() {
        return icon2.getIntrinsicHeight();
    }

    public int getIcon2Width() {
        return icon2.getIntrinsicWidth();
    }

    public BitmapDrawable getIcon2() {
        return icon2;
    }

    /**
     * Returns the Bitmap backing the BitmapDrawable for that type, so changes to that bitmap
     * affect the shared drawable. An unknown type throws NullPointerException here, because the
     * lookup returns null.
     */
    public Bitmap getIconBitmapAt(int iconType) {
        return getIconForIndex(iconType).getBitmap();
    }

    // Maps an icon type to its drawable; null for unknown types.
    public BitmapDrawable getIconForIndex(int iconType) {
        // Cases run without gaps from 0 to 26, one per icon field. For example, type 7 returns
        // icon7, the same drawable that getBeaconWidth measures. Adding an icon needs a field, a
        // load in the constructor and a case here. Otherwise its type falls through to the null
        // return.
        switch (iconType) {
            case 0:
                return getIcon0();
            case 1:
                return getIcon1();
            case 2:
                return getIcon2();
            case 3:
                return getIcon3();
            case 4:
                return getIcon4();
            case 5:
                return getIcon5();
            case 6:
                return getIcon6();
            case 7:
                return getIcon7();
            case 8:
                return getIcon8();
            case 9:
                return getIcon9();
            case 10:
                return getIcon10();
            case 11:
                return getIcon11();
            case 12:
                return getIcon12();
            case 13:
                return getIcon13();
            case 14:
                return getIcon14();
            case 15:
                return getIcon15();
            case 16:
                return getIcon16();
            case 17:
                return getIcon17();
            case 18:
                return getIcon18();
            case 19:
                return getIcon19();
            case 20:
                return getIcon20();
            case 21:
                return getIcon21();
            case 22:
                return getIcon22();
            case 23:
                return getIcon23();
            case 24:
                return getIcon24();
            case 25:
                return getIcon25();
            case 26:
                return getIcon26();
        }
        return null;
    }

    public BitmapDrawable getIcon15() {
        return icon15;
    }

    public BitmapDrawable getIcon7() {
        return icon7;
    }

    public int getIcon7Height() {
        return getIcon7().getIntrinsicHeight();
    }

    public int getIcon7Width() {
        return getIcon7().getIntrinsicWidth();
    }

    public BitmapDrawable getIcon0() {
        return icon0;
    }

    public int getIcon0Height() {
        return getIcon0().getIntrinsicHeight();
    }

    public int getIcon0Width() {
        return getIcon0().getIntrinsicWidth();
    }

    public BitmapDrawable getIcon3() {
        return icon3;
    }

    public BitmapDrawable getIcon26() {
        return icon26;
    }

    public BitmapDrawable getIcon10() {
        return icon10;
    }

    public BitmapDrawable getIcon8() {
        return icon8;
    }

    public int getIcon8Height() {
        return icon8.getIntrinsicHeight();
    }

    public int getIcon8Width() {
        return icon8.getIntrinsicWidth();
    }

    public int getIcon21Height() {
        return icon21.getIntrinsicHeight();
    }

    public int getIcon21Width() {
        return icon21.getIntrinsicWidth();
    }

    /**
     * Each icon field is assigned once in the constructor from the DrawableRes.ICON_TYPE constant
     * with the same number. Field 26 is filled from ICON_TYPE_26, for example, even though the
     * constructor does not load them in numeric order.
     */
    private final BitmapDrawable icon0;
    private final BitmapDrawable icon1;
    private final BitmapDrawable icon10;
    private final BitmapDrawable icon11;
    private final BitmapDrawable icon12;
    private final BitmapDrawable icon13;
    private final BitmapDrawable icon14;
    private final BitmapDrawable icon15;
    private final BitmapDrawable icon16;
    private final BitmapDrawable icon17;
    private final BitmapDrawable icon18;
    /**
     * Returns the live raw HashMap, not a copy, so a caller's put or remove changes what every
     * other caller sees. Values come back as Object and must be cast by the caller. A label that
     * was not put in the constructor, or that differs in case, gives null.
     */
    public HashMap getLabelToIcon() {
        return labelToIcon;
    }

    private final BitmapDrawable icon19;

    private final BitmapDrawable icon2;
    private final BitmapDrawable icon20;
    private final BitmapDrawable icon21;
    private final BitmapDrawable icon22;
    private final BitmapDrawable icon23;
    private final BitmapDrawable icon24;
    private final BitmapDrawable icon25;
    private final BitmapDrawable icon26;
    private final BitmapDrawable icon3;
    private final BitmapDrawable icon4;

    public BitmapDrawable getIcon19() {
        return icon19;
    }

    public BitmapDrawable getIcon4() {
        return icon4;
    }

    public BitmapDrawable getIcon17() {
        return icon17;
    }

    public int getIcon4Width() {
        return icon4.getIntrinsicWidth();
    }

    public BitmapDrawable getIcon5() {
        return icon5;
    }

    private final BitmapDrawable icon5;
    private final BitmapDrawable icon6;
    private final BitmapDrawable icon7;
    private final BitmapDrawable icon8;
    private final BitmapDrawable icon9;
    /**
     * The initializer runs before the constructor body, which is why the put calls in the
     * constructor find a map already created.
     */
    private final HashMap labelToIcon = new HashMap();

    public BitmapDrawable getIcon6() {
        return icon6;
    }

    /**
     * Loads all 27 drawables up front, so later getters never touch Resources. Each result is cast
     * to BitmapDrawable, so a resource of any other drawable type makes construction throw
     * ClassCastException. The load order has no effect, since each load is independent.
     */
    public BeaconIconSet(Resources resources, Context context) {
        this.icon0 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_0);
        this.icon1 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_1);
        this.icon10 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_10);
        this.icon2 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_2);
        this.icon3 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_3);
        this.icon7 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_7);
        this.icon11 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_11);
        this.icon4 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_4);
        this.icon9 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_9);
        this.icon8 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_8);
        this.icon5 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_5);
        this.icon6 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_6);
        this.icon12 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_12);
        this.icon13 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_13);
        this.icon14 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_14);
        this.icon15 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_15);
        this.icon26 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_26);
        this.icon16 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_16);
        this.icon17 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_17);
        this.icon18 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_18);
        this.icon19 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_19);
        this.icon20 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_20);
        this.icon21 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_21);
        this.icon22 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_22);
        this.icon23 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_23);
        this.icon24 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_24);
        this.icon25 = (BitmapDrawable) resources.getDrawable(DrawableRes.ICON_TYPE_25);
        // Keys must match exactly, including spacing, the trailing periods in "Infra. Install",
        // "Infra. Check" and "Beacon Conf.", and the lower-case "activation". Eleven distinct keys
        // are stored, so no put overwrites another.
        this.labelToIcon.put("Calibration", DrawableRes.CALIBRATION);
        this.labelToIcon.put("Demo", DrawableRes.DEMO);
        this.labelToIcon.put("Evaluation", DrawableRes.EVALUATION);
        this.labelToIcon.put("Graph Edit", DrawableRes.GRAPH_EDIT);
        this.labelToIcon.put("Infra. Install", DrawableRes.INFRA_INSTALL);
        this.labelToIcon.put("Infra. Check", DrawableRes.INFRA_CHECK);
        this.labelToIcon.put("Beacon Emulation", DrawableRes.BEACON_EMULATION);
        this.labelToIcon.put("Beacon Conf.", DrawableRes.BEACON_CONF);
        this.labelToIcon.put("Tracking", DrawableRes.TRACKING);
        this.labelToIcon.put("Quality Control", DrawableRes.QUALITY_CONTROL);
        this.labelToIcon.put("Tag activation", DrawableRes.TAG_ACTIVATION);
    }

    // The overlays' names for the icons they size: each is one of the numbered icons above.
    public int getCenterMarkerWidth() { return getIcon0Width(); }
    public int getCenterMarkerHeight() { return getIcon0Height(); }
    public int getTargetIconWidth() { return getIcon1Width(); }
    public int getTargetIconHeight() { return getIcon1Height(); }
    public int getWaypointIconWidth() { return getIcon2Width(); }
    public int getWaypointIconHeight() { return getIcon2Height(); }
    /**
     * Only icon 4's width is read, and icon 4's height is not consulted here.
     */
    public int getArrowSize() { return getIcon4Width(); }
    public int getLabeledIconWidth() { return getIcon5Width(); }
    public int getLabeledIconHeight() { return getIcon5Height(); }
    public int getBeaconWidth() { return getIcon7Width(); }
    public int getBeaconHeight() { return getIcon7Height(); }
    /**
     * This pair and the floor-marker pair below both measure icon 8, so their results are always
     * equal.
     */
    public int getIconWidth() { return getIcon8Width(); }
    public int getIconHeight() { return getIcon8Height(); }
    public int getFloorMarkerWidth() { return getIcon8Width(); }
    public int getFloorMarkerHeight() { return getIcon8Height(); }
    /**
     * Unlike its neighbours, this returns the drawable itself rather than a size.
     */
    public BitmapDrawable getCustomTargetIcon() { return getIcon10(); }
    public int getLabelWidth() { return getIcon11Width(); }
    public int getLabelHeight() { return getIcon11Height(); }
    public int getTrackableIconWidth() { return getIcon16Width(); }
    public int getTrackableIconHeight() { return getIcon16Height(); }
    public int getAnchoredIconWidth() { return getIcon20Width(); }
    public int getAnchoredIconHeight() { return getIcon20Height(); }
    public int getUprightIconWidth() { return getIcon21Width(); }
    public int getUprightIconHeight() { return getIcon21Height(); }
    /**
     * These overloads differ from the no-argument getIconWidth and getIconHeight above, which
     * always measure icon 8. Here the icon is picked by type, so a type outside 0 to 26 throws
     * NullPointerException.
     */
    public int getIconWidth(int iconType) { return getIconWidthAt(iconType); }
    public int getIconHeight(int iconType) { return getIconHeightAt(iconType); }
    /**
     * Delegates to getIconBitmapAt, so it shares its null-lookup failure for unknown types.
     */
    public Bitmap getBitmap(int iconType) { return getIconBitmapAt(iconType); }
}
