/*
 * Collects cell tower readings as CellMeasurement entries and serialises them into a
 * length-prefixed binary record. The record holds a two-byte total length and a two-byte count,
 * then for each cell a timestamp, a registered flag, a parameter count and type-length-value
 * parameters. computeLength predicts the exact size that toByteArray writes, and a mismatch is
 * only logged. Entries are kept across calls until reset clears them.
 */
package com.telmeno.models;

import android.telephony.CellInfo;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CellInfoMeasurement extends MeasurementFormatter  {

    private List cellInfos;

    public CellInfoMeasurement() {
        cellInfos = new ArrayList();
        reset();
    }

    /**
     * Returns false for null input. Otherwise it returns true whenever the list holds any entries,
     * including ones from earlier calls, so an empty input after earlier adds still returns true.
     */
    public boolean addMeasurements(List cInfos) {
        if (cInfos == null)
            return false;

        for (CellInfo ci : (List<CellInfo>) cInfos)
            cellInfos.add(new CellMeasurement(ci));

        return (cellInfos.size() > 0);
    }


    public int computeLength()
    {
        // The 4 covers the length and count shorts. Each cell costs 36 fixed bytes: 8 for the
        // timestamp, 1 for registered, 1 for the count, 5 for dbm, and 7 each for cid, psc and
        // uarfcn. Type and operator add 3 plus their length, so one cell with type LTE and a
        // five-character operator gives 4 + 36 + 6 + 8 = 54.
        int length = 4;
        for (CellMeasurement cm : (List<CellMeasurement>) cellInfos)
        {
            length += 3 * 12;
            if (cm.type != null && !cm.type.equalsIgnoreCase(""))
                length += 3 + cm.type.length();
            if (cm.operator != null && !cm.operator.equalsIgnoreCase(""))
                length += 3 + cm.operator.length();
        }

        return length;
    }
    public int getNbMeas() {
        return cellInfos == null ? 0 : cellInfos.size();
    }


    public void reset() {
        if (cellInfos != null)
            cellInfos.clear();
    }

    public byte[] toByteArray()
    {
        int length = computeLength();
        ByteArrayOutputStream boas = new ByteArrayOutputStream(length);
        byte[] res = null;
        DataOutputStream dos = new DataOutputStream(boas);
        try
        {
            // The length written includes these four header bytes.
            dos.writeShort(length);
            dos.writeShort(getNbMeas());

            for (CellMeasurement cm : (List<CellMeasurement>) cellInfos) {
                dos.writeLong(cm.timestamp);
                dos.writeByte(cm.registered ? 1 : 0);
                int nbParams = 4;
                if (cm.operator != null && !cm.operator.equalsIgnoreCase(""))
                    nbParams += 1;
                if (cm.type != null && !cm.type.equalsIgnoreCase(""))
                    nbParams += 1;

                dos.writeByte(nbParams);
                //parameters
                dos.writeByte(1);  //dbm
                dos.writeShort(2);
                // The absolute value is sent, so -95 dBm is written as 95.
                dos.writeShort(Math.abs(cm.dbm));
                dos.writeByte(3);  //cid
                dos.writeShort(4);
                dos.writeInt(cm.cid);
                dos.writeByte(4);  //psc
                dos.writeShort(4);
                dos.writeInt(cm.psc);

                dos.writeByte(5);  //uarfcn
                dos.writeShort(4);
                dos.writeInt(cm.uarfcn);
                if (cm.type != null && !cm.type.equalsIgnoreCase("")) {
                    dos.writeByte(2);  //type
                    dos.writeShort(cm.type.length());
                    // writeBytes keeps only the low byte of each char, so the char count written
                    // above equals the bytes sent.
                    dos.writeBytes(cm.type);
                }
                if (cm.operator != null && !cm.operator.equalsIgnoreCase("")) {
                    dos.writeByte(6);  //operator
                    dos.writeShort(cm.operator.length());
                    dos.writeBytes(cm.operator);
                }

            }



            if (dos.size() != length)
                Log.alwaysWarn("CellInfoMeasurement",
                        " We only send " + dos.size() + "/" + length + " bytes, something's wrong!");

            res = boas.toByteArray();

        } catch (IOException ioe) {
            return null;
        }
        return res;
    }



    @Override
    public String toString()
    {
        // Logs every entry as a warning and returns an empty string, not a description.
        for (CellMeasurement cm : (List<CellMeasurement>) cellInfos) {
            Log.alwaysWarn("CellInfoMeasurement", "CellInfo : [" + cm.type +  "] : " + " id:" + cm.cid + " psc:" + cm.psc + " [" + cm.dbm + "dbm]" +"...Reigstred : " +  cm.registered);
        }
        return "";
    }


}
