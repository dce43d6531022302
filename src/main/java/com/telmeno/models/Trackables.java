package com.telmeno.models;

import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpController;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class Trackables
{
	/**
	 * Marks the device as outside the region, flags a pending exit only when a notifier exists,
	 * then calls onRegionExit on every registered listener.
	 */
	public static void handleExitMonitoringRegion( Context ctx )
	{
		Log.writeToLog( "WakeUpControllerReceiver_DBG" , ">> handleExitMonitoringregion");
		
		WakeUpController.setInsideRegion( ctx, false );
		
		Log.restricted( "WakeUpControllerReceiver_DBG" , "handleExitMonitoringRegion >> notifier: " + 
				(WakeUpController.getNotifier( ctx ) != null) + ", listeners: " + WakeUpController.getListeners().size());
		
		// the exit is only flagged when a notifier is registered
		if (WakeUpController.getNotifier( ctx ) != null)
			WakeUpController.setExitPending( ctx, true );	
		
		// notify the subscribed listeners
		if (WakeUpController.getListeners().size() > 0){
			// Listeners are held by weak reference; each referent is cast to BeaconScanListener
			// and called in list order.
			for (WeakReference currListenerRef : (List<WeakReference>) WakeUpController.getListeners()){
				((BeaconScanListener) currListenerRef.get()).onRegionExit();
			}
		}
	}
	
	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
