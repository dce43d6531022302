package app.res;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class Layouts {
    public static int attributeItem = R.layout.attribute_item;
    public static int beaconCard = R.layout.card_view;
    public static int beaconCardContent = R.layout.beacon_card_content;
    public static int beaconListItem = R.layout.beacon_list_item;
    public static int legendGroup = R.layout.legend_group;
    public static int legendItem = R.layout.legend_item;
    public static int namedItem = R.layout.named_item;
    public static int spinnerItem = R.layout.spinner_item;
}
