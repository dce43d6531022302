/*
 * Holds one tag box's values as passed to the constructor and exposes most of them through
 * getters; updatedAt is stored but has no getter. getTags returns the stored list itself, so
 * changes made through it reach this box and the caller's list. getDelegateId returns createdAt,
 * and getDelegateSecret returns name.
 */
package app.beacon;

import java.util.ArrayList;

public class TagBox implements AppConfig {

    /**
     * Not final, so any code can reassign these keys, and readers see the current value.
     */
    public static String QUALITY_CONTROL_TAG = "tag_box_quality_control";
    public static String ACTIVATION_TAG = "tag_box_activation";

    String boxId;
    long createdAt;
    String name;
    long updatedAt;
    String code;
    String label;
    ArrayList tags;


    public TagBox(String boxId, long createdAt, String name, long updatedAt, String code, String label, ArrayList tags) {
        this.boxId = boxId;
        this.createdAt = createdAt;
        this.name = name;
        this.updatedAt = updatedAt;
        this.code = code;
        this.label = label;
        this.tags = tags;
    }

    public String getLabel() {
        return label;
    }

    public String getBoxId() {
        return boxId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public ArrayList getTags() {
        return tags;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    // As the QR configuration: the delegate sign-in is "delegate-<site id>" with the site's delegate password.
    public long getDelegateId() {
        return createdAt;
    }

    public String getDelegateSecret() {
        return name;
    }
}
