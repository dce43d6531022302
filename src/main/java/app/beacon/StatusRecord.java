/*
 * Holds one beacon's quality-control record and derives two states from it. The tag status is
 * PENDING, VALID or ERROR, taken from the error message and token, and the activation state comes
 * from the payload. applyResult settles a PENDING status once. validate compares two frame values
 * and moves the status toward VALID, or toward ERROR on the first mismatch.
 */
package app.beacon;

import android.text.TextUtils;

public class StatusRecord extends Device {

    private final String token;
    private final String primaryValue;
    private final String secondaryValue;
    private final long recordId;
    private final long createdAt;
    private String pendingData;
    private final long updatedAt;
    private final String payload;
    private Device.TagStatus status;
    private String errorMessage;
    private ActivationState activationState;

    public StatusRecord(long recordId, String primaryValue, String secondaryValue, long createdAt, String token, String errorMessage, long updatedAt, String payload) {
        this.recordId = recordId;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.createdAt = createdAt;
        this.token = token;
        this.errorMessage = errorMessage;
        // A non-empty errorMessage gives ERROR; otherwise an empty token gives PENDING and a
        // present token gives VALID.
        this.status = TextUtils.isEmpty(errorMessage) ? (TextUtils.isEmpty(token) ? Device.TagStatus.PENDING : Device.TagStatus.VALID) : Device.TagStatus.ERROR;
        this.updatedAt = updatedAt;
        this.payload = payload;
        // Any non-empty payload counts as already activated.
        this.activationState = TextUtils.isEmpty(payload) ? StatusRecord.ActivationState.PENDING : StatusRecord.ActivationState.ACTIVATED;
    }

    public String getActivatedAt() {
        return this.payload;
    }

    public String getQualityControlAt() {
        return this.token;
    }

    @Override
    public long getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public long getRecordId() {
        return this.recordId;
    }

    @Override
    public String getPrimaryValue() {
        return this.primaryValue;
    }

    @Override
    public String getSecondaryValue() {
        return this.secondaryValue;
    }

    @Override
    public Device.TagStatus getStatus() {
        return this.status;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean isActivated() {
        return this.activationState == ActivationState.ACTIVATED;
    }

    @Override
    public void setActivated(boolean activated) {
        // Activation only moves forward; passing false leaves an activated record activated.
        if (activated) {
            this.activationState = ActivationState.ACTIVATED;
        }

    }

    public void setPendingData(String pendingData) {
        this.pendingData = pendingData;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatus(Device.TagStatus status) {
        this.status = status;
    }

    @Override
    public void applyResult(boolean isValid, String value) {
        if (this.status == Device.TagStatus.PENDING) {
            this.setStatus(isValid ? Device.TagStatus.VALID : Device.TagStatus.ERROR);
            this.setErrorMessage(value);
        }
    }

    @Override
    public void validate(String primaryValue, String secondaryValue) {
        if (this.status != Device.TagStatus.VALID) {
            if (primaryValue.equalsIgnoreCase(secondaryValue)) {
                this.errorMessage = "";
                this.setStatus(Device.TagStatus.VALID);
            } else if (this.status != Device.TagStatus.ERROR) {
                this.setPendingData(secondaryValue);
                this.errorMessage = "Bad frame: " + secondaryValue;
                this.setStatus(Device.TagStatus.ERROR);
            }

        }
    }

    public  enum ActivationState {
        PENDING,
        ACTIVATED
    }
}
