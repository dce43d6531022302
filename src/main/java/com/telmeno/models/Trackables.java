package com.telmeno.models;

import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.BackgroundScanController;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class Trackables
{
	/**
	 * Marks the device as outside the region, flags a pending exit only when a notifier exists,
	 * then calls onScanError (the exit-monitoring-region event) on every registered listener.
	 */
	public static void handleExitMonitoringRegion( Context ctx )
	{
		Log.writeToLog( "WakeUpControllerReceiver_DBG" , ">> handleExitMonitoringregion");
		
		BackgroundScanController.setInsideBeaconRegion( ctx, false );
		
		Log.restricted( "WakeUpControllerReceiver_DBG" , "handleExitMonitoringRegion >> notifier: " + 
				(BackgroundScanController.getWakeUpNotifier( ctx ) != null) + ", listeners: " + BackgroundScanController.getListeners().size());
		
		// the exit is only flagged when a notifier is registered
		if (BackgroundScanController.getWakeUpNotifier( ctx ) != null)
			BackgroundScanController.setExitPending( ctx, true );	
		
		// notify the subscribed listeners
		if (BackgroundScanController.getListeners().size() > 0){
			// Listeners are held by weak reference; each live referent is cast to BeaconScanListener
			// and called in list order.
			for (WeakReference<BeaconScanListener> currListenerRef : BackgroundScanController.getListeners()){
				BeaconScanListener currListener = (BeaconScanListener) currListenerRef.get();
				if (currListener != null)
					currListener.onScanError();
			}
		}
	}
	
	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
