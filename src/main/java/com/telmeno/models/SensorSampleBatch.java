/*
 * Accumulates SensorSample objects and serialises them into one binary record. The record holds a
 * flag byte showing which sources are enabled, a two-byte sample count, then 80 bytes per sample.
 * Setters record which sources are disabled. toByteArray predicts the size, writes the record,
 * logs a warning on any size mismatch and returns null on an IOException.
 */
package com.telmeno.models;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SensorSampleBatch extends MeasurementFormatter {

    private boolean gpsDisabled = false;
    private boolean wifiDisabled = false;
    private boolean bleDisabled = false;
    private boolean sensorDisabled = false;
    private boolean motionDisabled = false;
    private int byteLength = 0;
    /**
     * Timestamp of the most recently added sample.
     */
    private long timestamp = 0;
    private Vector samples;


    public SensorSampleBatch() {
        samples = new Vector();
    }

    public void addSample(SensorSample sample) {
        samples.add(sample);
        // The batch timestamp follows the last sample added, not the earliest.
        timestamp = sample.timestamp;
    }

    public void setWifiDisabled(boolean value) {
        wifiDisabled = value;
    }

    public void setBleDisabled(boolean value) {
        bleDisabled = value;
    }

    public void setSensorDisabled(boolean value) {
        sensorDisabled = value;
    }

    public void setGpsDisabled(boolean value) {
        gpsDisabled = value;
    }

    public void setMotionDisabled(boolean value) {
        motionDisabled = value;
    }

    public int getNbMeas() {
        return samples == null ? 0 : samples.size();
    }


    public byte[] toByteArray() {
        int sz = 0;
        if(samples != null){
            // Each sample takes 8 timestamp bytes, 15 ints and 6 shorts, so 8 + 60 + 12 = 80
            // bytes. The header adds 1 flag byte and 2 count bytes.
            sz = 80 * samples.size();
        }
       sz += 1 + 2;

        ByteArrayOutputStream boas = new ByteArrayOutputStream(sz);
        DataOutputStream dos = new DataOutputStream(boas);
        // A bit is set when its source is not disabled: bit 0 is GPS, 1 BLE, 2 Wi-Fi, 3 motion and
        // 4 sensor. With all sources enabled the byte is 31, and with only Wi-Fi disabled it is
        // 27.
        byte b = (byte)((gpsDisabled ? 0 : 1) + ((bleDisabled ? 0: 1) << 1) + ((wifiDisabled ? 0: 1) << 2) + ((motionDisabled ? 0 : 1) << 3) + ((sensorDisabled ? 0: 1) << 4));


        try {
            dos.writeByte(b);
            dos.writeShort(getNbMeas());

            for (SensorSample sample : (Vector<SensorSample>) samples) {

                dos.writeLong(sample.timestamp);
                // Values are scaled by 1e7 to fixed point, so 1.5 becomes 15000000. A float-to-int
                // cast clamps at the int limits, so magnitudes beyond about 214.75 are capped.
                dos.writeInt((int) (sample.position[0] * 1.0e7));
                dos.writeInt((int) (sample.position[1] * 1.0e7));
                dos.writeInt((int) (sample.position[2] * 1.0e7));
                dos.writeInt((int) (sample.velocity[0] * 1.0e7));
                dos.writeInt((int) (sample.velocity[1] * 1.0e7));
                dos.writeInt((int) (sample.velocity[2] * 1.0e7));
                dos.writeInt((int) (sample.rotation[0] * 1.0e7));
                dos.writeInt((int) (sample.rotation[1] * 1.0e7));
                dos.writeInt((int) (sample.rotation[2] * 1.0e7));
                dos.writeInt((int) (sample.acceleration[0] * 1.0e7));
                dos.writeInt((int) (sample.acceleration[1] * 1.0e7));
                dos.writeInt((int) (sample.acceleration[2] * 1.0e7));
                dos.writeInt((int) (sample.magneticField[0] * 1.0e7));
                dos.writeInt((int) (sample.magneticField[1] * 1.0e7));
                dos.writeInt((int) (sample.magneticField[2] * 1.0e7));
                // Uncertainties and accuracies are sent in hundredths as shorts, so 2.5 becomes
                // 250; the short range holds values up to 327.67.
                dos.writeShort((short) (sample.uncertainties[0] * 1.0e2));
                dos.writeShort((short) (sample.uncertainties[1] * 1.0e2));
                dos.writeShort((short) (sample.uncertainties[2] * 1.0e2));
                dos.writeShort((short) (sample.hAccuracy * 1.0e2));
                dos.writeShort((short) (sample.vAccuracy * 1.0e2));
                dos.writeShort((short) (sample.speedAccuracy * 1.0e2));
            }

            if (dos.size() != sz)
                Log.alwaysWarn(getClass().getName(), " We only send " + dos.size() + "/" + sz + " bytes, something's wrong!");

            dos.flush();
            dos.close();
        } catch (IOException ioe) {
            return null;
        }
        // Records the predicted size, not the number of bytes actually written.
        byteLength = sz;
        return boas.toByteArray();
    }


}
