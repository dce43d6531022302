package app.beacon;

/**
 * One device of a quality-control box, with its check status and its activation.
 */
public abstract class Device {

    public enum TagStatus {
        PENDING,
        VALID,
        ERROR
    }

    public abstract long getCreatedAt();

    public abstract long getRecordId();

    public abstract String getPrimaryValue();

    public abstract String getSecondaryValue();

    public abstract TagStatus getStatus();

    public abstract String getErrorMessage();

    public abstract boolean isActivated();

    public abstract void setActivated(boolean activated);

    public abstract void applyResult(boolean isValid, String value);

    public abstract void validate(String primaryValue, String secondaryValue);

    // The callers name the same values in their own words: the record id, the label (primary
    // value), the MAC address (secondary value) and the id of the box it belongs to.
    public long getId() {
        return getRecordId();
    }

    public long getNumericId() {
        return getRecordId();
    }

    public long getBoxId() {
        return getCreatedAt();
    }

    public String getName() {
        return getPrimaryValue();
    }

    public String getTitle() {
        return getPrimaryValue();
    }

    public String getSerial() {
        return getPrimaryValue();
    }

    /** The key the QC lists track a device by (its record id, as the tag list's item ids). */
    public long getMac() {
        return getRecordId();
    }

    public String getAddress() {
        return getSecondaryValue();
    }

    public String getMacAddress() {
        return getSecondaryValue();
    }

    public String getIdentifier() {
        return getSecondaryValue();
    }

    public String getSubtitle() {
        return getSecondaryValue();
    }

    public boolean isProcessed() {
        return isActivated();
    }

    public void setProcessed(boolean processed) {
        setActivated(processed);
    }

    public void setValidation(boolean isValid, String reason) {
        applyResult(isValid, reason);
    }

    public void verifyName(String expected, String actual) {
        validate(expected, actual);
    }
}
