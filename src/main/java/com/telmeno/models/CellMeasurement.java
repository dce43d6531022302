/*
 * Snapshot of one Android CellInfo taken at construction. It records the wall-clock time and
 * registration flag, and for WCDMA, LTE or GSM cells also the identity, channel, signal level and
 * operator fields. Any other cell type leaves type null and the numeric fields at 0.
 */
package com.telmeno.models;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

public class CellMeasurement {


    public static String TYPE_LTE = "LTE";
    public static String TYPE_WCDMA = "WCDMA";
    public static String TYPE_GSM = "GSM";


    public CellMeasurement(CellInfo cell) {
        this.timestamp = System.currentTimeMillis();
        this.registered = cell.isRegistered();


        // Fields the running API level cannot supply keep their defaults: uarfcn stays 0 below
        // Android N, and operator stays null below Android P.
        if (cell instanceof CellInfoWcdma) {
            type = TYPE_WCDMA;
            CellInfoWcdma cls2 = (CellInfoWcdma) cell;
            CellIdentityWcdma cellIdentity = cls2.getCellIdentity();
            cid = cellIdentity.getCid();
            psc = cellIdentity.getPsc();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uarfcn = cellIdentity.getUarfcn();
            }
            CellSignalStrengthWcdma cssw = cls2.getCellSignalStrength();
            dbm = cssw.getDbm();

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                operator = cellIdentity.getMobileNetworkOperator();
            }

        } else if (cell instanceof CellInfoLte) {
            type = TYPE_LTE;
            CellInfoLte cls2 = (CellInfoLte) cell;
            CellIdentityLte cellIdentity = cls2.getCellIdentity();
            // For LTE, the cell identity, physical cell id and EARFCN are stored in the cid, psc
            // and uarfcn fields.
            cid = cellIdentity.getCi();
            psc = cellIdentity.getPci();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uarfcn = cellIdentity.getEarfcn();
            }
            CellSignalStrengthLte cssw = cls2.getCellSignalStrength();
            dbm = cssw.getDbm();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                operator = cellIdentity.getMobileNetworkOperator();
            }

        } else if (cell instanceof CellInfoGsm) {
            // GSM never sets uarfcn, so it stays 0 for GSM cells on every API level.
            type = TYPE_GSM;
            CellInfoGsm cls2 = (CellInfoGsm) cell;
            CellIdentityGsm cellIdentity = cls2.getCellIdentity();
            cid = cellIdentity.getCid();  //Cell identity will be Cell ID for a CellInfoGsm instance
            psc = cellIdentity.getPsc();  //Cell identity will be Primary Scrambling Code for a
            // CellInfoGsm instance
            CellSignalStrengthGsm cellSignalStrengthGsm = cls2.getCellSignalStrength();

            dbm = cellSignalStrengthGsm.getDbm();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                operator = cellIdentity.getMobileNetworkOperator();
            }
        }
    }

    public boolean registered;
    public int cid;
    public int psc;
    public int uarfcn;
    public int dbm;
    /**
     * Milliseconds since the epoch at the moment this object was built.
     */
    public long timestamp;
    public String type;
    public String operator;


}
