/*
 * Reports operating-system location fixes from the network, GPS and fused providers to a listener
 * and, in serialized form, to the native observer. The constructor stores the context and starts a
 * worker thread whose run() obtains the LocationManager, sets the ready state, creates the message
 * handler and measurement object, and then loops. startSensor and stopSensor only post messages 1
 * and 2 to that handler, so location requests are made and removed on the worker thread, whose
 * looper then receives the onLocationChanged callbacks. Provider status changes reach the listener
 * only when they differ from the last known status.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.OSLocMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class OSLocSensor extends BaseSensor implements LocationListener {
    private LocationManager locationManager;
    boolean updatesRequested = false;
    /**
     * Starts as out of service, so the first available status is reported as a change.
     */
    private int providerStatus = LocationProvider.OUT_OF_SERVICE;
    private long minUpdateInterval = 0;
    
    private OSLocMeasurement locMeasurement;
    private MeasurementListener measurementListener;
    
    /**
     * Number of stored delivery intervals beyond which onLocationChanged logs a status line.
     */
    protected int intervalThreshold = 20;

    /**
     * Static, so all instances share one handler; each run() replaces it with one bound to its own
     * thread and owner.
     */
    protected static OSLocHandler messageHandler;
    
    public static boolean isLocationEnabled(ContextWrapper cw) {
        boolean gps_enabled = false;
        // A null LocationManager or any failure while querying providers is logged and yields
        // false.
        LocationManager lm = (LocationManager) cw.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                gps_enabled = true;
            }
        } catch (Exception e) {
            Log.alwaysError("OSLocSensor", "Exception in OSLocSensor: checkLocationProviders Enabled" + " > " + e.getMessage());
        }
        
        return gps_enabled;
    }

    private boolean startLocationUpdates() {
        Log.restricted(getClass().getName(), "startSensorImpl mStatus >> " + mStatus + ", mLocManager != null: "+ (locationManager != null));
        // Requires the ready state set by run(); a running sensor or a missing manager is refused
        // and logged.
        if (mStatus == STATUS_READY && locationManager != null) {
            try {
                // updatesRequested prevents this listener from being registered twice; only
                // stopSensorImpl clears it.
                if (updatesRequested == false) {
                    Log.restricted(getClass().getName(), "requestLocationUpdates...Network");
                    // No Looper argument is given, so callbacks go to the calling thread's looper,
                    // which is the worker thread when called from the handler. An interval of
                    // minUpdateInterval (0 ms) and a distance of 0 ask for every update.
                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minUpdateInterval, 0, this );
                    Log.restricted(getClass().getName(), "requestLocationUpdates...GPS");
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, minUpdateInterval, 0, this );
                    Log.restricted(getClass().getName(), "requestLocationUpdates...Fused");
                    locationManager.requestLocationUpdates( LocationManager.FUSED_PROVIDER, minUpdateInterval, 0, this );
                    updatesRequested  = true;

                }

                setSensorStatus(STATUS_RUNNING);
                mOrder = ORDER_TURN_ON;
            } catch (SecurityException e1) {
                Log.alwaysError(getClass().getName(),"SecurityException in startSensor() > "+e1.getMessage());
            } catch (IllegalArgumentException e) {
            	Log.alwaysError(getClass().getName(),"IllegalArgumentException in startSensor() > "+e.getMessage());
            } catch (RuntimeException ex) {
            	Log.alwaysError(getClass().getName(),"RuntimeException in startSensor(): "+ex.getMessage());
            }
        } else {
            Log.alwaysWarn(getClass().getName(),"Cannot start Network Listener because previous status = " + mStatus);
        }

        Log.restricted(getClass().getName(), "startSensorImpl mStatus >> " + mStatus);
        return (mStatus==2);
    }
    /**
     * @return true if the network or GPS provider is enabled.
     */
    public boolean checkProviders() {
        boolean gps_enabled = false;
        try {
            // locationManager is only set in run(), so before that the null access is caught and
            // false is returned.
            if (locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                gps_enabled = true;
            }
        } catch (Exception e) {
            Log.alwaysError(getClass().getName(), "Exception in OSLocSensor: checkLocationProviders Enabled" + " > " + e.getMessage());
        }

        return gps_enabled;
    }

    public void updateProviderStatus(int status) {
        if (status != providerStatus) {
            // Only a change is reported: from out of service, AVAILABLE calls
            // onNewLocOsStatus(true), a later TEMPORARILY_UNAVAILABLE calls it with false, and a
            // repeated AVAILABLE calls nothing.
            if (status != LocationProvider.AVAILABLE) {
                if (measurementListener != null) {
                    measurementListener.onNewLocOsStatus(false);
                }
            } else if (measurementListener != null) {
                measurementListener.onNewLocOsStatus(true);
            }
            providerStatus = status;
        }
    }

    /**
     * Unlike onLocationChanged, this keeps the fix's own time, skips the listener and the delivery
     * statistics, and needs run() to have created locMeasurement.
     */
    public void onExternalLocation(Location location) {
        synchronized (this.locMeasurement) {
            Log.restricted(getClass().getName(), " onExternalLocationChanged");
            this.locMeasurement.setLocation(location.getTime(), location);
            if (mSensorObserver != null) {
                mSensorObserver.notifyOfNewData(TSENSORTYPE.LOCOS, this.locMeasurement.toByteArray());
            }
        }
    }

    public OSLocSensor(ContextWrapper androidApp, ISensorObserver observer) {
        TAG = "[OSLoc]";

        setSensorObserver(observer);

        this.mCtxtWrap = androidApp;
        // Status stays 0 until run() obtains a LocationManager and sets 1. Both are set before the
        // worker starts, as run() reads the context and sets the status.
        setSensorStatus(STATUS_OFF);

        // Worker thread running its own looper
        this.mThread = new Thread(this);
        this.mThread.setName("OSLOC_Thread");
        mThread.start();
    }

    /**
     * Only a running sensor is stopped. removeUpdates removes this listener from all three
     * providers at once, and clearing updatesRequested lets the next start request them again.
     */
    private void stopSensorImpl() {
        if (mStatus == STATUS_RUNNING && locationManager != null) {
            locationManager.removeUpdates(this);
            updatesRequested = false;
            setSensorStatus(STATUS_READY);
            mOrder = ORDER_TURN_OFF;
        }
    }

    protected void finalize() {
        // nothing to do here.
    }

    public boolean isActive() {
        return checkProviders();
    }

    





	public boolean isRunning() {
        return this.mStatus == STATUS_RUNNING;
    }

    public void onLocationChanged(Location location) {

    	// Any fix that carries an accuracy marks the provider available, which may notify the
    	// listener through updateProviderStatus.
    	if (location.hasAccuracy())
    	{
    		updateProviderStatus(LocationProvider.AVAILABLE);
    	}
    	
        synchronized (locMeasurement) {
            // The measurement is stamped with the device's wall clock at reception, not with the
            // fix time.
            locMeasurement.setLocation(System.currentTimeMillis(), location);

            Log.restricted(getClass().getName(), "OS location update; : "+ location.getLatitude()+"/"+location.getLongitude()+"/"+location.getAltitude()+"/"+location.getAccuracy() + " meters/" + location.getProvider());

            if (measurementListener != null) {
                measurementListener.onNewMeasurement(locMeasurement);
            }
            
            if (mSensorObserver != null) {
                Log.restricted(TAG, "*************** osLocMeas");
                mSensorObserver.notifyOfNewData(TSENSORTYPE.LOCOS, locMeasurement.toByteArray());
                 
                // Same delivery bookkeeping as the MEMS sensor: the first call sets the time, a
                // gap over 30 s logs a stall, and otherwise the log fires once more than
                // intervalThreshold intervals are stored.
                synchronized (sendIntervalDuration) {
                     long now = System.currentTimeMillis();
                     if (lastDeliveryCompleted == 0) {
                         lastDeliveryCompleted = now;
                     } else {
                         sendIntervalDuration.add((int)(now-lastDeliveryCompleted));
                     }
                     if (lastDeliveryCompleted != 0) {
                         if (now > lastDeliveryCompleted+30000L) {
                             logStatus("No OSLocation delivery completed since "+(now-lastDeliveryCompleted)+"ms");
                         } else {
                             if (sendIntervalDuration.size() > intervalThreshold) {
                                 logStatus("More than "+intervalThreshold+" OSLocation delivery completed");
                             }
                         }
                     }
                     lastDeliveryCompleted = now;
                 }
             }
        }
    }

    public void onProviderDisabled(String provider) {
        Log.alwaysWarn(getClass().toString(), "["+provider+"] Provider is disabled");
    }

    public void onProviderEnabled(String provider) {
        Log.alwaysWarn(getClass().toString(), "["+provider+"] Provider is enabled");
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    	updateProviderStatus(status);
    }

    public void pause() {
    }

    public void reset() {
        super.reset();
        // The status is captured before the off order, so the restart decision uses the state from
        // before the reset.
        int lastStatus = mStatus;
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
        // The stop is only queued, so the restart is queued after it.
        if (lastStatus == 2) {
            startSensor();
        }
    }

    public void resume() {
    }

    public void run() {
        Looper.prepare();
        this.myLooper = Looper.myLooper();
    	// A null context leaves locationManager null, so the status stays off and
    	// startLocationUpdates refuses to run.
    	if (mCtxtWrap != null) {
            locationManager = (LocationManager) mCtxtWrap.getSystemService(Context.LOCATION_SERVICE);
    	}
        if (locationManager == null) {
            Log.alwaysError(getClass().getName(), "Error : Cannot initialize OS Location Service");
        } else {
            setSensorStatus(STATUS_READY);
        	checkProviders();
        }
        // Handler() binds to the current thread's looper, so its messages are handled on this
        // worker thread; it must be created after Looper.prepare.
        messageHandler = new OSLocHandler(this);
        locMeasurement = new OSLocMeasurement();

        mOrder = ORDER_TURN_OFF;

        // Start main Thread loop
        Looper.loop();
    }

    public void setConfigParam(SensorConfigParam sensorConfigParam) {
    }

    public void setPowerMode(TSENSORPOWERMODE tsenrsorpowermode) {
    }

    public void start() {
        super.start();
        Log.alwaysWarn(getClass().getName(), "Starting OSLoc sensors from native .....");
        switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
    }

    public boolean startSensor() {
        // Returns true once the message is queued, not when updates have started; before run() has
        // created the handler it returns false.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    public void stop() {
        super.stop();
        Log.alwaysWarn(getClass().getName(), "Stoping OSLoc sensors from native .....");
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
    }

    public void stopSensor() {
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    protected static class OSLocHandler extends Handler {

        /**
         * A weak reference, so the static handler does not keep the sensor reachable; messages
         * that arrive after the sensor is collected are ignored.
         */
        protected WeakReference ownerRef;

        public OSLocHandler(OSLocSensor owner)
        {
            super();
            ownerRef = new WeakReference<>(owner);
        }
        @Override
        public void handleMessage(Message message) {
            OSLocSensor os = (OSLocSensor) (this.ownerRef.get());
            if (message != null && os != null) {
            	switch(message.what)
            	{
            		case 1:
            			os.startLocationUpdates();
            			break;
            		
            		case 2:
            			os.stopSensorImpl();
            			break;
            			
            		default:
                        Log.alwaysError(this.getClass().getName(), "Unexpected message!");
            	}
            }
        }
    }
}
