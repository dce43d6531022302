/*
 * Callback for new measurement records and changes in the legacy location status.
 */
package com.telmeno.models;

public interface MeasurementListener
{
    public void onNewMeasurement(MeasurementFormatter meas);
    public void onNewLocOsStatus(boolean legacyLocOsOn);
}
