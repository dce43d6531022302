/*
 * Copies view ids from the generated R class into static fields, which the adapters use to find
 * views in inflated rows. MacRangeAdapter, for example, uses cardContainer.
 */
package app.res;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class ViewIds {
    /**
     * Each field is assigned from R when the class initialises. findViewById with one of these ids
     * returns null if the inflated layout has no such view.
     */
    public static int attributeText = R.id.attributeText;
    public static int beaconName = R.id.beaconName;
    public static int beaconProgress = R.id.beaconProgress;
    public static int beaconRssi = R.id.beaconRssi;
    public static int beaconSelected = R.id.beaconSelected;
    public static int beaconState = R.id.beaconState;
    public static int beaconVersion = R.id.beaconVersion;
    public static int card = R.id.card;
    /**
     * MacRangeAdapter casts the view with this id to a LinearLayout and adds the card content into
     * it. The card layout must therefore give it that type.
     */
    public static int cardContainer = R.id.card_container;
    public static int cardDate = R.id.cardDate;
    public static int cardDetail = R.id.cardDetail;
    public static int cardFlagIcon = R.id.cardFlagIcon;
    public static int cardLabel = R.id.cardLabel;
    public static int cardLeftIcon = R.id.cardLeftIcon;
    public static int cardName = R.id.cardName;
    public static int cardPrimaryButton = R.id.cardPrimaryButton;
    public static int cardRightIcon = R.id.cardRightIcon;
    public static int cardSecondaryButton = R.id.cardSecondaryButton;
    public static int cardStateIcon = R.id.cardStateIcon;
    public static int cardStatus = R.id.cardStatus;
    public static int cardThirdIcon = R.id.cardThirdIcon;
    public static int cardValue = R.id.cardValue;
    public static int itemName = R.id.itemName;
    public static int legendCheckBox = R.id.legendCheckBox;
    public static int legendText = R.id.legendText;
    public static int legendTitle = R.id.legendTitle;
}
