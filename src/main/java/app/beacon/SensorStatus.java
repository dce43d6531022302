package app.beacon;

import java.util.Date;

public class SensorStatus {
    /**
     * -1 means no sequence has been set yet.
     */
    private int sequence = -1;
    private Date lastSeen = null;
    private HealthLevel health;
    /**
     * There is a setter for priority but no getter in this class.
     */
    private int priority;

    public enum HealthLevel {
        UNKNOWN,
        HEALTHY,
        WARNING,
        CRITICAL,
        DEAD,
        KO
    }
    private boolean active;
    private int retries;


    public Date getLastSeen() {
        return this.lastSeen;
    }

    public int getSequenceValue() {
        return this.sequence;
    }

    public int getRetries() {
        return this.retries;
    }

    public HealthLevel getHealth() {
        return this.health;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Retries start at -1 and health at UNKNOWN. Active is false and lastSeen is null until set.
     */
    public SensorStatus() {
        this.health = HealthLevel.UNKNOWN;
        this.retries = -1;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setHealth(HealthLevel health) {
        this.health = health;
    }
}
