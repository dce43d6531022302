/*
 * Setters a list presenter calls while binding one row; the trackables list calls each of them
 * except onLevel and onCount, and clears the status and the decision with null.
 */
package app.data;

import app.beacon.SensorStatus;

/**
 * One row of the device list, filled by the SessionHandler.
 */
public interface DetailedHandler {
    void setName(String name);

    void setLabel(String label);

    void setPair(boolean visible, boolean selected);

    void onUpdate(SensorStatus status, int color);

    void setFlags(boolean leftVisible, boolean rightVisible);

    void onLevel(int color);

    void onCount(int color);

    void setActive(boolean active);

    void onDecision(boolean visible, SensorStatus.HealthLevel level);

    void onValue(String text);
}
