/*
 * Runs a Wi-Fi scanning sensor on its own Looper thread and delivers each scan's results to a
 * MeasurementListener and, as bytes, to an ISensorObserver. The constructor starts the thread.
 * run() builds the WifiHandler and moves the sensor from OFF to READY. startSensor, stopSensor and
 * reset only post messages that this thread handles. Each scan posts a result flag about one
 * second later, and results go out once both the flag and a scan-results broadcast have arrived;
 * that delivery then starts the next scan. An optional mode disables saved networks while scanning
 * and restores them on stop.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.WifiScanResultSet;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Status moves OFF to READY in initialize, READY to RUNNING in startScanning, and back to READY in
 * stopSensorImpl. Handler messages run on WS_Thread, while broadcast callbacks and public setters
 * can come from other threads, which is why several methods are synchronized.
 */
public class WifiSensor extends BaseSensor {

    // Messages traités par le WifiHandler
    private static final int MSG_RESULT_FLAG = 1;
    /**
     * Message codes for WifiHandler: the result flag marks delivery as due, START runs
     * startScanning, STOP runs stopSensorImpl and RESET runs resetWifi.
     */
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RESET = 4;
	
    private WifiManager mWifiMng;    
    private boolean mIsWifiEnabled = false;
     
    // Handler de messages émis vers le thread
    private static WifiHandler mWifiCollectorHandler;

    /**
     * Set by MSG_RESULT_FLAG about one second after a scan starts; onScanComplete delivers only
     * while it is true and clears it after delivering.
     */
    private boolean mResultPending = false;
    /**
     * True from the moment reset() posts MSG_RESET until resetWifi finishes or non-empty results
     * cancel the message, so reset() queues at most one reset at a time.
     */
    private boolean mResetPending = false;
    
    private MeasurementListener mOutput = null;
    
    /**
     * Result set for the current run: created in startScanning, cleared before each scan and after
     * each delivery, and set to null by stopSensorImpl.
     */
    private WifiScanResultSet mMeasurement = null;
    private WifiScanResultSet mLastMeas = null;

    /**
     * When true, setWsOptim disables every enabled saved network while the sensor is READY or
     * RUNNING.
     */
    private boolean mOptimEnabled = false;

    /**
     * Non-reference-counted lock created in startScanning, held while running and released in
     * stopSensorImpl.
     */
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * True between disableNetworks and restoreNetworks; it stops a second disable from overwriting
     * mPrevConf.
     */
    private boolean mNetDisabled = false;
    /**
     * Raw list holding the WifiConfiguration entries that disableNetworks turned off, so that
     * restoreNetworks can re-add them.
     */
    private ArrayList mPrevConf = null;

    private IntentFilter mIntentFilter = null;
    /**
     * Like mWifiCollectorHandler, these registration flags are static, so every WifiSensor
     * instance in the process shares them.
     */
    private static boolean mScanIntentFilterReg = false;
    private static boolean mSupplicantIntentFilterReg = false;
    private static boolean mNetworkIntentFilterReg = false;
    private IntentFilter mSupplicantFilter = null;
    private IntentFilter mNetworkFilter = null;
    private WifiScanReceiver mScanReceiver = null;
    private SupplicantStateReceiver mSupplicantReceiver = null;
    private NetworkStateReceiver mNetworkReceiver = null;
    /**
     * Last BSSID seen while associated; it starts as an empty string at the first delivery and is
     * logged whenever it changes.
     */
    private String mPreBssid = null;

    /**
     * Time of the last delivery, set in onScanComplete; dataConnectivityReset acts only if more
     * than 6000 ms have passed since then.
     */
    private long mLastReset = 0L;
    /*
     * Évite de relancer un scan juste après un changement d'AP
     */
    boolean mConnectAttempted = false;
    /*
     * Durée écoulée depuis le dernier changement d'AP en ms
     */
    private long mScanDuration = -1;
    /**
     * Set in the constructor and after each access-point switch; mScanDuration is measured from it
     * at every delivery.
     */
    private long mLastApChange = 0L;
    /**
     * Start time of the latest scan request; reset() uses it to keep MSG_RESET at least 5000 ms
     * after a scan.
     */
    private long lastScanTime;
    /**
     * Arrival time of the latest scan results, passed together with lastScanTime to the result
     * set.
     */
    private long lastResultTime;

    /**
     * Status starts OFF and becomes ERROR if the context or WifiManager is missing. initialize
     * only proceeds from OFF, so a sensor in ERROR never reaches READY. The thread is started
     * last, after the fields it reads are set.
     */
    public WifiSensor(ContextWrapper ctxt, ISensorObserver mOsabObject, boolean opt) {
        // Maj statut du capteur (-1 : erreur, 0 : éteint, 1 : prêt, 2 : en marche)

        super();
        this.TAG = "[Wifi]";
        
        setSensorObserver(mOsabObject);
        mCtxtWrap = ctxt;
        mWifiMng = (WifiManager) ctxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        setSensorStatus(STATUS_OFF);
        
        if (mCtxtWrap == null || mWifiMng == null) {
            setSensorStatus(STATUS_ERROR);
        }

        mOptimEnabled = opt;
        // On démarre le thread
        mLastApChange = System.currentTimeMillis();
        // run() executes on this thread and owns the Looper on which every WifiHandler message is
        // handled.
        mThread = new Thread(this);
        mThread.setName("WS_Thread");
        mThread.start();
    }
    /*
     * Désactive le réseaux wifi
     */
    private void disableNetworks() {
        // Does nothing once networks are already disabled. Otherwise it disconnects if the
        // supplicant is COMPLETED, associating or in a handshake, then records and disables each
        // saved network whose status is not DISABLED, and saves the configuration.
        if(mWifiMng != null){
        	if(!mNetDisabled){
        		if (mWifiMng.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
        			mWifiMng.disconnect();
        		} else if (mWifiMng.getConnectionInfo().getSupplicantState() == SupplicantState.ASSOCIATING) {
        			mWifiMng.disconnect();
        		} else if (mWifiMng.getConnectionInfo().getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE) {
        			mWifiMng.disconnect();
        		} else if (mWifiMng.getConnectionInfo().getSupplicantState() == SupplicantState.GROUP_HANDSHAKE) {
        			mWifiMng.disconnect();
        		}
        		
        		// A fresh list on each call, so only the networks disabled by this call are
        		// restored later.
        		mPrevConf = new ArrayList<WifiConfiguration>();
        		List<WifiConfiguration> conf = mWifiMng.getConfiguredNetworks();
        		for (WifiConfiguration net : conf) {
        			if (net.status != WifiConfiguration.Status.DISABLED) {
        				mPrevConf.add(net);
        				Log.alwaysWarn(getClass().getName(), "DBG: disable network :" + net.SSID + "  id:" + net.networkId);
        				mWifiMng.disableNetwork(net.networkId);
        			}
        		}
        		mWifiMng.saveConfiguration();
        		mNetDisabled = true;
        	}
        }
    }
    /*
     * Réactive le réseaux wifi
     */
    private void restoreNetworks() {
        // Returns unless disableNetworks ran. Each saved entry is re-added and enabled with false
        // as the second argument, so other networks stay enabled. addNetwork can hand back a
        // different id, and a negative id means the add failed and that entry is skipped.
        if(mWifiMng == null || !mNetDisabled){
            return;
        }
        if (mPrevConf != null) {
            for (Object cur : mPrevConf) {
                WifiConfiguration curItem = (WifiConfiguration) cur;
                int id = mWifiMng.addNetwork(curItem);
                Log.alwaysWarn(getClass().getName(), "DBG: add network :" + curItem.SSID + "  id:" + id);
                if (id >= 0) {
                	mWifiMng.enableNetwork(id, false);
                }
            }
        }
        mWifiMng.saveConfiguration();
        mPrevConf = null;
        mNetDisabled = false;
        // Asks the supplicant to reconnect once the saved networks are back.
        mWifiMng.reassociate();
    }

	
	/**
	 * Drops the references to the listener, context and WifiManager when the object is collected.
	 */
	@Override
	protected void finalize() {
		/*
		 * supprime la référence vers l'objet passé en argument dans le constructeur
		 * 
		 */
		mOutput = null;
		mCtxtWrap = null;
		mWifiMng = null;
	}
	
	/*
	 * Active ou désactive l'optimisation WS (désactivation des réseaux configurés)
	 */
    public synchronized void setWsOptim(boolean opt) {
        // The flag is stored in every case, but networks change only when the sensor is READY or
        // RUNNING; otherwise startScanning applies the flag later. A call with false, as
        // stopSensorImpl makes, leaves the flag false for the next start.
        mOptimEnabled = opt;
        if ((mStatus == STATUS_READY)||(mStatus == STATUS_RUNNING)) {
            if (opt) {
                disableNetworks(); 
            } else {
                restoreNetworks(); 
            }
        }
        Log.restricted(getClass().getName(), "ws_optim=" + mOptimEnabled + " disabled=" + mNetDisabled);
    }
    /*
     * Écoute l'état des données mobiles si l'optimisation est active
     * et passe le capteur à l'état prêt
     */
    private synchronized void initialize() {
        // Called once from run(); any status other than OFF, including ERROR, leaves the sensor
        // untouched.
        if (mStatus != STATUS_OFF) {
            return;
        }
        // The mobile-data listener is installed only in optimised mode; it is the only path into
        // dataConnectivityReset in this class.
        if (mOptimEnabled) {
	        // Réinitialise le Wifi si les données mobiles restent déconnectées
	        PhoneStateListener phoneListener = new PhoneStateListener() {
	            public long lastDisconnectTime = 0;
	            public int lastDataState = TelephonyManager.DATA_DISCONNECTED;
				public boolean pendingDisconnect = false;
	    
	            @Override
	            public void onDataConnectionStateChanged(int state) {
	            	// The label is used only for logging; unlisted states stay UNKNOWN.
	            	String msg = "UNKNOWN";
	            	switch(state){
	            	case TelephonyManager.DATA_CONNECTED:
	            		msg = "DATA_CONNECTED";
	            		break;
	            	case TelephonyManager.DATA_CONNECTING:
	            		msg = "DATA_CONNECTING";
	            		break;
	            	case TelephonyManager.DATA_DISCONNECTED:
	            		msg = "DATA_DISCONNECTED";
	            		break;
	            	case TelephonyManager.DATA_SUSPENDED:
	            		msg = "DATA_SUSPENDED";
	            		break;
	            	}
	            	Log.restricted(getClass().getName(), "Telephony Data state --> " + msg);
	            	
	                // Example: CONNECTED arms pendingDisconnect, DISCONNECTED at t=0 stamps
	                // lastDisconnectTime, and a further DISCONNECTED callback at t=7000 (over 6000
	                // ms) calls dataConnectivityReset and disarms. A single DISCONNECTED callback
	                // only stamps the time.
	                if (state == TelephonyManager.DATA_DISCONNECTED) {
	                	if(lastDataState != TelephonyManager.DATA_DISCONNECTED){
	                		lastDisconnectTime = System.currentTimeMillis();
	                	}
	                	else{
	                		if(((System.currentTimeMillis() - lastDisconnectTime) > 6000) && pendingDisconnect){
	                			
	                			dataConnectivityReset();
	                			pendingDisconnect = false;
	                		}
	                	}
	                }
	                else{
	                	// Any state reached from DISCONNECTED arms the next reset.
	                	if(lastDataState == TelephonyManager.DATA_DISCONNECTED){
	                		pendingDisconnect = true;
	                	}	                	
	                }
	                lastDataState = state;
	            }
	        };
	        
            TelephonyManager TM = (TelephonyManager) mCtxtWrap.getSystemService(Context.TELEPHONY_SERVICE);
            TM.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        mIsWifiEnabled = (mWifiMng != null && mWifiMng.isWifiEnabled()) ? true : false;

        // Only after this does MSG_START take effect, because startScanning requires READY.
        setSensorStatus(STATUS_READY);
    }
    /**
     * Clears the measurement, starts a Wifi scan and schedules the
     * result flag message
     */
    private synchronized boolean launchScan3() {

    	// On nettoie la mesure
        if (mMeasurement != null) {
            mMeasurement.clear();
        }

        // On démarre le nouveau scan
        lastScanTime = System.currentTimeMillis();
        // Returns true only if startScan accepted the request and the result flag was queued. A
        // missing handler counts as failure even when the scan itself started.
        boolean res = false;
        if (mWifiMng != null) {
            res = mWifiMng.startScan();
            if (!res) {
                Log.restricted(getClass().getName(),"Error in launchScan(): mWifiMng.startScan() failed!");
            }
        }

        if (mWifiCollectorHandler == null) {
            Log.restricted(getClass().getName(), "Error in launchScan(): mWifiCollectorHandler is null!");
            res = false;
        }

        if (res) {
            res = false;
            try {
                // The 100 ms pause plus the 1000 ms delay puts the flag about 1100 ms after
                // startScan.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {}

            Message msg = Message.obtain(mWifiCollectorHandler, MSG_RESULT_FLAG);
            if (msg != null) {
                // If the scan-results broadcast arrives first, the flag handler delivers at once;
                // otherwise the broadcast delivers when it comes.
                res = mWifiCollectorHandler.sendMessageDelayed(msg, 1000);
            }
        }

        if (!res) {
            Log.alwaysError(getClass().getName(), "Error: cannot start a new wifi scan!");
        }
        return res;
    }

    
    /**
     * Both toggles lock on mWifiMng, so turnWifiOff and turnWifiOn calls from different threads do
     * not overlap; ConnectivityHelper does the switching.
     */
    private boolean turnWifiOff() {
        boolean ret = false;
        synchronized(mWifiMng) {
        	ret = ConnectivityHelper.turnWifiOFF(mCtxtWrap);
        }
        return ret;
    }
    /*
     * Synchronous call
     * We use this private method to synchronize the turn on operation
     * 
     * return : true if successful, false otherwise
     */
    private boolean turnWifiOn() {
        boolean ret = false;
        // Returns false without touching Wi-Fi when the context is gone.
        if (mCtxtWrap == null) {
            Log.alwaysError(getClass().getName(), "Error turnWifiOn : ContextWrapper is null!");
            return ret;
        }

        synchronized(mWifiMng) {
        	ret = ConnectivityHelper.turnWifiON(mCtxtWrap);
        }
        return ret;
    }
    /*
     * Réinitialise l'interface Wifi
     * 
     */
    protected void dataConnectivityReset() {
    	/*
    	 * Ne l'exécute que si dernière livraison > 6s 
    	 */
    	if((System.currentTimeMillis() - mLastReset) > 6000){
	        try {
            	// Turns Wi-Fi off only if it is on, then waits 500 ms. Any exception is logged,
            	// and reset() still runs afterwards.
            	if(mWifiMng.isWifiEnabled()){
            		mWifiMng.setWifiEnabled(false);
            		Thread.sleep(500);
            	}
	        } catch (SecurityException se) {
	            Log.alwaysError(getClass().getName(), "SecurityException : " + se.toString());
	        } catch (InterruptedException e) {
	            // nothing to do
	        } catch (Exception se) {
	            Log.alwaysError(getClass().getName(), "Exception : " + se.toString());
	        }
	        Log.restricted(getClass().getName(), "dataConnectivitySuggestsReset!");
            // reset() queues MSG_RESET only when the sensor is ordered on and no reset is pending.
            reset();
    	}
    }
    
    /*
     * Indique s'il faut changer d'AP : signal faible, meilleur AP de même SSID
     * visible, et pas de changement d'AP récent
     */
    private boolean shouldScan(){
    	// Returns true only when the RSSI is -70 or lower, another BSSID with the connected SSID
    	// is heard at a higher level, and mScanDuration is -1 or at least 10000. Example: RSSI
    	// -78, the same SSID heard elsewhere at -65 and mScanDuration 12000 give true; RSSI -60
    	// returns false at the signal check.
    	boolean betterApAvailable = false;
        if(mWifiMng == null){
        	return false;
        }
        if(mWifiMng.getConnectionInfo() == null){
        	return false;
        }
        SupplicantState sS = mWifiMng.getConnectionInfo().getSupplicantState();
        if(sS == null){
        	return false;
        }
        if((sS.equals(SupplicantState.ASSOCIATED)) && (sS.equals(SupplicantState.COMPLETED))){
        	return false;
        }
        /*
         * Signal pas assez faible
         */
        int rSSI = mWifiMng.getConnectionInfo().getRssi();
        if(rSSI > -70){
        	return false;
        }
		List<ScanResult> scanResults = mWifiMng.getScanResults();
		if(scanResults != null){
        	for (int i = 0; i < scanResults.size(); i++) {
        		ScanResult net = scanResults.get(i);
        		/*
				 * Scan for networks with the same name of the 
				 * currently connected network and with better signal !
				 */
				if ((net.SSID.equals(mWifiMng.getConnectionInfo().getSSID())) && !(net.BSSID.equals(mWifiMng.getConnectionInfo().getBSSID()))) {
				    if(net.level > mWifiMng.getConnectionInfo().getRssi()){
				    	betterApAvailable = true;
				    	break;
				    }
				}
			}
		}
        
        // onScanComplete sets mScanDuration just before calling this, so the check measures the
        // time since the last access-point switch.
        if ((mScanDuration != -1) && (mScanDuration < 10000)) {
            return false;
        }
        return betterApAvailable;
    }
    
    /**
     * The scan broadcast calls this with true and the result flag calls it with false. Results are
     * stored on every broadcast while running, but delivery waits for mResultPending, so a
     * broadcast before the flag only stores results and the flag then delivers them.
     */
    public synchronized void onScanComplete(boolean resultsAvailable) {
        if (mStatus == STATUS_RUNNING) {
            // Si des résultats de scan sont disponibles
            if (resultsAvailable) {
                // Horodatage des résultats
            	lastResultTime = System.currentTimeMillis();

                if (mMeasurement != null) {
                	mMeasurement.setScanResults(mWifiMng.getScanResults(), lastScanTime, lastResultTime);
                }

                // Non-empty results cancel a queued MSG_RESET and clear the pending flag.
                if (mResetPending) {
                    if ((mMeasurement != null) && (mMeasurement.size() > 0)) {
                        if (mWifiCollectorHandler != null) {
                            mWifiCollectorHandler.removeMessages(MSG_RESET);
                        }

                        mResetPending = false;
                        Log.restricted(getClass().getName(), "Removing pending MSG_RESET messages from the queue");
                    }
                }
            }

            /* Si c'est le moment de livrer les résultats */
            if (mResultPending) {
                /*
                 * Durée écoulée depuis le dernier changement d'AP
                 */
                mScanDuration = (System.currentTimeMillis() - mLastApChange);
                
                // On livre la mesure
                mLastMeas = mMeasurement;
                // The listener and the observer both receive the same result set object before it
                // is cleared below.
                if (mOutput != null) {
                    mOutput.onNewMeasurement(mMeasurement);
                }
                
                // On l'envoie aussi à l'observateur
                if (mSensorObserver != null) {
                	// The observer gets the set serialised by toByteArray and tagged as WIFI data.
                	byte[] bytearray = mMeasurement.toByteArray() ;
                	mSensorObserver.notifyOfNewData(TSENSORTYPE.WIFI, bytearray);
                	
                	// Check delivery frequency and warn if lower than threshold
            		synchronized (sendIntervalDuration) {
            			Log.restricted(TAG, "*************** wifiMeas");
        				final long now = System.currentTimeMillis();
        				// Every delivery after the first appends the gap since the previous one.
        				// Example: a previous delivery at 0 and this one at 35000 append 35000
        				// and, since that is over 30000, log the gap instead of the count message.
        				if (lastDeliveryCompleted == 0) {
        					// First delivery since start
        					lastDeliveryCompleted = now;
        				} else {
        					sendIntervalDuration.add((int)(now - lastDeliveryCompleted));
        				}
        				
        				if (lastDeliveryCompleted != 0 && now > lastDeliveryCompleted + 30000) {
    						logStatus("No WifiInfo delivery completed since " + (now - lastDeliveryCompleted) + "ms");
        				} else if (sendIntervalDuration.size() > DEFAULT_NB_SIZE_THRESHOLD) {
        					// Log a message once more than DEFAULT_NB_SIZE_THRESHOLD intervals were recorded
        					logStatus("More than " + DEFAULT_NB_SIZE_THRESHOLD + " WifiInfo delivery completed");
        				}
            			// update last delivery timestamp
        				lastDeliveryCompleted = now;
            		}
                }
                // Horodatage de la dernière livraison
                mLastReset = System.currentTimeMillis();
                
                /* 
                 * On a livré les résultats
                 * Il n'y a pas de résultats en attente
                 * Après avoir livré les résultats on nettoie la mesure
                 */
                mResultPending = false;
                // Cleared after delivery so the next scan starts from an empty set.
                mMeasurement.clear();
                
                try{
                	// Access-point switch: the sensor is switched off, held for 2500 ms while this
                	// synchronized method keeps its lock, then switched on. mConnectAttempted then
                	// skips the launchScan3 call below.
                	if(shouldScan()){
                		try {
                			/*
                			 * Suspend le capteur 2,5s pour changer d'AP
                			 */
                			mConnectAttempted = true;
                			switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
                			Thread.sleep(2500);
                			switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
                			mLastApChange = System.currentTimeMillis();
                		}
                		catch (InterruptedException e1) {
                			Log.alwaysError(getClass().getName(), e1.toString());
                		}
                	}
                	
                	// Starting from an empty string means the first associated BSSID is always
                	// logged.
                	if(mPreBssid == null){
                		mPreBssid = new String();
                	}

        			if ((mPreBssid != null) && (mWifiMng != null) && (mWifiMng.getConnectionInfo() != null) && (mWifiMng.getConnectionInfo().getSupplicantState() != null)) {
        				if((mWifiMng.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED)) || 
        				(mWifiMng.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED))){
        					// Only a non-null BSSID that differs, ignoring case, is logged and
        					// stored.
        					if((mWifiMng.getConnectionInfo().getBSSID() != null) && (!mPreBssid.equalsIgnoreCase(mWifiMng.getConnectionInfo().getBSSID()))){
	            			 	Log.alwaysWarn(getClass().getName(), mPreBssid + " - [ " + mWifiMng.getConnectionInfo().getBSSID() + " ]");
		            			mPreBssid = mWifiMng.getConnectionInfo().getBSSID();
        					}
        				}
        			}
                }
                catch(NullPointerException ne){
                	// A null from the connection-info calls is logged and does not stop the next
                	// scan.
                	Log.alwaysError(getClass().getName(), ne.toString());
                }
                /*
                 * On relance un scan sauf si on vient de changer d'AP
                 */
                if(mConnectAttempted == false){
                	// Scans form a chain: each delivery schedules the next scan, except right
                	// after an access-point switch.
                	launchScan3();
                }
                if(mConnectAttempted){
            		mConnectAttempted = false;
                }
            }
        }
    }
    

    // Receives notification of scan completions.
    private class WifiScanReceiver extends BroadcastReceiver {

        public void register() {
            // The static flag prevents a second registration. With no scheduler handler given,
            // onReceive runs on the main thread, and RECEIVER_NOT_EXPORTED keeps the receiver from
            // being reached by other apps.
            if ((mCtxtWrap != null) && (mIntentFilter != null) && (!mScanIntentFilterReg)) {
                mCtxtWrap.registerReceiver(this, mIntentFilter,Context.RECEIVER_NOT_EXPORTED);
                mScanIntentFilterReg = true;
            }
        }

        public void unregister() {
            if (mScanIntentFilterReg && (mCtxtWrap != null)) {
                try {
                    // If the receiver was not registered, the IllegalArgumentException is logged
                    // and the flag stays set.
                    mCtxtWrap.unregisterReceiver(this);
                    mScanIntentFilterReg = false;
                }
                catch(IllegalArgumentException e) {
                    Log.alwaysError(getClass().getName(), e.toString());
                }
            }
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Every scan-results broadcast counts as results being available; the intent's extras
            // are not read.
            onScanComplete(true);
        }
    }

    @Override
    public boolean isRunning() {
        return (mStatus == STATUS_RUNNING) ? true : false;
    }

    @Override
    public boolean isActive() {
        // Reports whether Wi-Fi is enabled on the device, not whether this sensor is running.
        return (mWifiMng == null ? false : (mWifiMng.isWifiEnabled() ? true : false));
    }

    @Override
    public void pause() {}

    public void registerOutputInterface(MeasurementListener obj) {
        mOutput = obj;
    }

    @Override
    public boolean startSensor() {
        boolean res = false;
        // Returns true once MSG_START is queued; the sensor thread decides later whether scanning
        // actually starts.
        if (mWifiCollectorHandler != null) {
            res = true;
            mWifiCollectorHandler.sendEmptyMessage(MSG_START);
        }
        return res;
    }
    @Override
    public void stopSensor() {
        if (mWifiCollectorHandler != null) {
        	// Queues the stop, then polls the status up to 10 times at 20 ms intervals. The caller
        	// waits at most about 200 ms and can return while the sensor is still running.
        	mWifiCollectorHandler.sendEmptyMessage(MSG_STOP);
        }

        /*
         * Ugly way of waiting the collector to stop
         */
        int watchDog = 0;

        try {
            while ((watchDog < 10) && (mStatus == STATUS_RUNNING)) {
                Thread.sleep(20);
                ++watchDog;
            }
        } catch (InterruptedException ex) {
        }
    }

    // Posts a reset message, delayed so that it comes at least 5s after the last scan
    @Override
    public void reset() {
        // Acts only when the sensor is ordered on and no reset is pending. Example: a last scan
        // 2000 ms ago gives a 3000 ms delay, while one 6000 ms ago posts the message at once.
        super.reset();
        if ((mOrder == ORDER_TURN_ON) && (!mResetPending)) {
            mResetPending = true;
            long timeElapsed = System.currentTimeMillis() - lastScanTime;
            if (timeElapsed >= 5000) {
                Log.restricted(getClass().getName(), "MSG_RESET message posted");
                mWifiCollectorHandler.sendEmptyMessage(MSG_RESET);
            }
            else {
                long timeLeft = 5000 - timeElapsed;
                Log.restricted(getClass().getName(), "MSG_RESET message posted with a " + timeLeft + "ms delay");
                mWifiCollectorHandler.sendEmptyMessageDelayed(MSG_RESET, timeLeft);
            }
        }
    }
    @Override
    public void resume() {}
    /*
     * Called when the thread is started using .start() method
     */
    @Override
    public void run() {
        // Looper.prepare must come before the handler so that WifiHandler binds to this thread's
        // Looper; Looper.loop then blocks and dispatches messages for the life of the thread.
        Looper.prepare();
        
        myLooper = Looper.myLooper();
        mWifiCollectorHandler = new WifiHandler(this);
        
        /*
         * Set up sensor to the default state (constructor order)
         */
        mOrder = ORDER_TURN_OFF;
        // Messages queued before Looper.loop are handled only after initialize returns, so an
        // early MSG_START finds the sensor READY.
        initialize();
        
        Looper.loop();
    }

    private static class WifiHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the sensor alive; messages for a
         * collected sensor are ignored.
         */
        private WeakReference mWifiMonitor;

        public WifiHandler(WifiSensor ws) {
            super();
            mWifiMonitor = new WeakReference(ws);
        }

        /** 
         * Dispatches the sensor messages: scan result flag, start, stop and reset
         */
        @Override
        public void handleMessage(Message message) {
            WifiSensor wifiMonitor = (WifiSensor) mWifiMonitor.get();
            
            if ((message != null) && (wifiMonitor != null)) {
                switch (message.what) {
                 case MSG_RESULT_FLAG:
                     // The flag is set even when there are no results. If results are already
                     // stored, delivery happens now; otherwise the next scan broadcast delivers.
                     wifiMonitor.mResultPending = true;
                     if ((wifiMonitor.mMeasurement != null) && (wifiMonitor.mMeasurement.size() > 0)) {
                         wifiMonitor.onScanComplete(false);
                     }
                     break;

                 case MSG_START:
                     wifiMonitor.startScanning();
                     break;
                     
                 case MSG_STOP:
                	 wifiMonitor.stopSensorImpl();
                     break;
                     
                 case MSG_RESET:
                	 wifiMonitor.resetWifi();

                     break;

                 default:
                    Log.alwaysError(getClass().getName(), "Unexpected message!");
            }
          }
        }
    }


    /**
     * Resets the sensor when the supplicant goes from COMPLETED to DISCONNECTED
     */
    private class SupplicantStateReceiver extends BroadcastReceiver {
        /**
         * Previous supplicant state; the first broadcast only records it.
         */
        private SupplicantState ss = null;

        public void register() {
            if ((mCtxtWrap != null) && (mSupplicantFilter != null) && (!mSupplicantIntentFilterReg)) {
                mCtxtWrap.registerReceiver(this, mSupplicantFilter,Context.RECEIVER_NOT_EXPORTED);
                mSupplicantIntentFilterReg = true;
            }
        }

        public void unregister() {
            if (mSupplicantIntentFilterReg && (mCtxtWrap != null)) {
                try {
                    mCtxtWrap.unregisterReceiver(this);
                    mSupplicantIntentFilterReg = false;
                }
                catch (IllegalArgumentException e) {
                    Log.alwaysError(getClass().getName(), e.toString());
                }
            }
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            /* On a basculé en état déconnecté alors qu'on était dans état connecté => on réinitialise le Wifi */
            if ((ss != null) && (ss == SupplicantState.COMPLETED) && ((SupplicantState) parcelable == SupplicantState.DISCONNECTED)) {
                // Only a direct COMPLETED to DISCONNECTED change between two consecutive
                // broadcasts triggers a reset.
                reset();
            }
            ss = (SupplicantState) parcelable;
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        public void register() {
            if ((mCtxtWrap != null) && (mNetworkFilter != null) && (!mNetworkIntentFilterReg)) {
                mCtxtWrap.registerReceiver(this, mNetworkFilter,Context.RECEIVER_NOT_EXPORTED);
                mNetworkIntentFilterReg = true;
            }
        }

        public void unregister() {
            if (mNetworkIntentFilterReg) {
                try {
                    mCtxtWrap.unregisterReceiver(this);
                    mNetworkIntentFilterReg = false;
                }
                catch (IllegalArgumentException e) {
                    Log.alwaysError(getClass().getName(), e.toString());
                }
            }
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Only logs the network state; nothing else in the sensor reacts to it.
            Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (!(parcelable instanceof NetworkInfo)) {
                return;
            }
            NetworkInfo networkInfo = (NetworkInfo) parcelable;
            Log.restricted(getClass().getName(), "Net state --> " + networkInfo.getState().name());
        }
    }

    // Resets Wifi
    private void resetWifi() {
        /*
         *	Annule le reset si le Wifi est désactivé
         */
        if (mWifiMng != null && !mWifiMng.isWifiEnabled())
            return;
            
        Log.restricted(getClass().getName(), "reset lvl1");
        int statusValue = mStatus;
        // Returns unless the status is 2, the running value in the constructor's status comment;
        // it has already returned if Wi-Fi is disabled.
        if (statusValue != 2)
            return;
        /*
         *	Le capteur est en marche
         *	=> suspendre le capteur
         */
		stopSensorImpl();
        /*
         * Si la carte n'est pas associée : on éteint et on rallume le Wifi
         */
		if (mWifiMng.getConnectionInfo() != null && mWifiMng.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
		    // Wi-Fi is power-cycled only when the supplicant is not COMPLETED. stopSensorImpl has
		    // already moved the status to READY, which lets startScanning rebuild everything.
		    Log.restricted(getClass().getName(), "reset lvl2");
		    turnWifiOff();
		    turnWifiOn();
		}
            
		// statusValue was checked to be 2 above, so scanning always restarts here.
		if (statusValue == 2) {
			startScanning();
		}
		// Cleared last, so any reset() call made during this sequence is ignored.
		mResetPending = false;
    }

    /*
     * Lance le scan
     */
    private void startScanning() {
        mIsWifiEnabled = (mWifiMng != null && mWifiMng.isWifiEnabled()) ? true : false;

        // Only a READY sensor starts. A duplicate start while RUNNING drops the queued MSG_START
        // messages, and other states are refused.
        if (mStatus == STATUS_READY) {
        	/*
        	 *	On crée un Wifi Lock non compté
        	 */
            mWifiLock = mWifiMng.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.telmeno.Nao");
            // Not reference-counted, so one release frees it however many times it was acquired.
            mWifiLock.setReferenceCounted(false);

            // A new result set for each start. The status is still READY here, so setWsOptim below
            // applies the optimisation.
            mMeasurement = new WifiScanResultSet();
            /*
             * Applique l'optimisation WS (désactivation des réseaux)
             */
            setWsOptim(mOptimEnabled);

            if (mWifiLock != null) {
                if (!mWifiLock.isHeld()) {
                    try {
                        mWifiLock.acquire();
                    } catch (Exception e) {
                        Log.alwaysWarn(getClass().getName(), "cannot acquire Wifi Lock : " + e);
                    }
                }
            }

            // Filters and receivers are rebuilt on every start because stopSensorImpl sets them to
            // null.
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mSupplicantFilter = new IntentFilter();
            mSupplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mNetworkFilter = new IntentFilter();
            mNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            mScanReceiver = new WifiScanReceiver();
            mSupplicantReceiver = new SupplicantStateReceiver();
            mNetworkReceiver = new NetworkStateReceiver();

            mScanReceiver.register();
            mSupplicantReceiver.register();
            mNetworkReceiver.register();

            // Up to 10 attempts one second apart, each blocking this thread; the status becomes
            // RUNNING even if every attempt failed.
            boolean res = launchScan3();
            for (int i = 0; (i < 9) && (!res); ++i) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}
                
                res = launchScan3();
            }

            setSensorStatus(STATUS_RUNNING);
            mOrder = ORDER_TURN_ON;
        }
        else {
            if (mStatus == STATUS_RUNNING) {
                mWifiCollectorHandler.removeMessages(MSG_START);
            }
            else {
                Log.alwaysWarn(getClass().getName(), "cannot start Wifi scanner (not ready)");
            }
        }
    }

	@Override
	public void start() {
		// The base start runs first; in logger mode the sensor is not switched on here.
		super.start();
	    Log.alwaysWarn(getClass().getName(), "Starting Wifi sensors from native .....");
		if (mIsLogger){
			return;
		}
		else{
			switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
		}
	}
	@Override
	public void stop() {
		// The base stop runs first; in logger mode the sensor is not switched off here.
		super.stop();
		Log.alwaysWarn(getClass().getName(), "Stoping Wifi sensors from native .....");
		if (mIsLogger){
			return;
		}
		else{
			switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
		}
	}
	/**
	 * Configuration parameters and power modes are accepted and ignored.
	 */
	@Override
	public void setConfigParam(SensorConfigParam param) {
		// ..nothing here
	}

	@Override
	public void setPowerMode(TSENSORPOWERMODE powermode) {
		// ... nothing here
	}
	
	
    /**
     * Runs on the sensor thread, through MSG_STOP or resetWifi. Queued messages and any pending
     * delivery are dropped even when the sensor is not running. When it is running, teardown
     * reverses startScanning: receivers are unregistered, the lock is released, saved networks are
     * restored, per-run objects are nulled, and the sensor returns to READY with the order set to
     * OFF.
     */
    private void stopSensorImpl() {
    	if (mWifiCollectorHandler != null) {
    		mWifiCollectorHandler.removeMessages(MSG_RESULT_FLAG);
    		mWifiCollectorHandler.removeMessages(MSG_RESET);
    		mWifiCollectorHandler.removeMessages(MSG_START);
    		mWifiCollectorHandler.removeMessages(MSG_STOP);
    		mResultPending = false;
    	}

    	if (mStatus == STATUS_RUNNING) {
    		if (mScanReceiver != null) {
    			mScanReceiver.unregister();
    		}
    		if (mSupplicantReceiver != null) {
    			mSupplicantReceiver.unregister();
    		}
            if (mNetworkReceiver != null) {
                mNetworkReceiver.unregister();
            }
    		if ((mWifiLock != null)&&(mWifiLock.isHeld())) {
    			mWifiLock.release();
    		}
    		// Restores the disabled networks and sets mOptimEnabled to false.
    		setWsOptim(false);

    		mMeasurement = null;
    		mScanReceiver = null;
    		mSupplicantReceiver = null;
            mNetworkReceiver = null;
    		mIntentFilter = null;
    		mSupplicantFilter = null;
            mNetworkFilter = null;
    		mWifiLock = null;

    		setSensorStatus(STATUS_READY);
    		mOrder = ORDER_TURN_OFF;
    	}
    	else {
    		Log.alwaysWarn(getClass().getName(), "cannot stop Wifi scanner (not running)");
    	}
    }

}
