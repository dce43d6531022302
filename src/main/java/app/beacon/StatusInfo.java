/*
 * Holds an enabled flag and a message. The no-argument constructor starts disabled with an empty
 * message, and the other constructor takes the message before the flag.
 */
package app.beacon;

public class StatusInfo {
    private boolean enabled;
    private String message;

    public StatusInfo() {
        this.enabled = false;
        this.message = "";
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public StatusInfo(String message, boolean enabled) {
        this.enabled = enabled;
        this.message = message;
    }
}
