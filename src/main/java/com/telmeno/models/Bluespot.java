/*
 * Persists beacon-region tracking data in SharedPreferences behind the
 * RegionTriggerController.Host interface. Per-UUID integer states and long timestamps each live in
 * their own private preference file. Trigger flags, the scan interval and the seen count live in
 * the default preferences. Setters write through apply(), and each query rebuilds its result from
 * a fresh getAll() snapshot, so it sees values set earlier in the same process.
 */
package com.telmeno.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Bluespot implements RegionTriggerController.Host
{
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Stores UUID and state in a preferences file
	 */
	private final SharedPreferences beaconStatesPrefs;

	/**
	 * Stores UUID and timestamp in a preferences file
	 */
	private final SharedPreferences timestampPrefs;

	/**
	 * Holds other misc key-value pairs
	 */
	private final SharedPreferences defaultPrefs;
	
	public Bluespot( Context ctx )
	{
		beaconStatesPrefs = ctx.getApplicationContext().getSharedPreferences("beacons_area_states", Context.MODE_PRIVATE);
		timestampPrefs = ctx.getApplicationContext().getSharedPreferences("beacon_area_timestamp", Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences( ctx.getApplicationContext() );
	}

	/**
	 * PUBLIC METHODS	---------------------------------------
	************************************************************************************
												  */
	
	
	@Override
	public Set getRegionsByState( int state ){
		Set regions = new HashSet();
		Set<Map.Entry<String, Integer>> pairs = getBeaconStates().entrySet();

		for( Map.Entry<String, Integer> currPair : pairs ){
			// Values are unboxed to int for the comparison, so a UUID stored with state 2 is
			// returned by getRegionsByState(2) and by no other state.
			if (currPair.getValue() == state) regions.add( currPair.getKey() );
		}	
		return regions;
	}
	
	@Override
	public HashMap getBeaconStates(){
		return (HashMap) beaconStatesPrefs.getAll();
	}
	
	public HashMap getBeaconTimestamps(){
		return (HashMap) timestampPrefs.getAll();
	}

	@Override
	public boolean isEnterTriggered(){
		return defaultPrefs.getBoolean( "is_enter_trigged", false );
	}

	@Override
	public void setEnterTriggered( boolean triggered ){
		defaultPrefs.edit().putBoolean( "is_enter_trigged", triggered ).apply();
	}
	
	@Override
	public Set getBeaconsSeenBetween( long tFrom, long tUntil  ){
		Long curTimestamp;
		Set  retVal = new HashSet();
		Set<Map.Entry<String, Long>> pairs = getBeaconTimestamps().entrySet();

		for( Map.Entry<String, Long> currPair : pairs ){			
			curTimestamp = currPair.getValue();			
			// tFrom is taken as seconds and added to the stored millisecond timestamp: a beacon
			// stored at 10000 with tFrom 5 is kept when tUntil is at least 15000. Timestamps of 0
			// or below are skipped.
			if (curTimestamp > 0 && curTimestamp + tFrom*1000l <= tUntil) retVal.add( currPair.getKey() );
		}	
		return retVal;
	}
	
	@Override
	public void setBeaconState( String uuid, int state ){
		beaconStatesPrefs.edit().putInt( uuid, state ).apply();
	}

	@Override
	public void setBeaconTimestamp( String uuid, long timestamp ){
		timestampPrefs.edit().putLong( uuid, timestamp ).apply();
	}
	
	@Override
	public void clearStaleBeacons(){
		// Removes every UUID from both files, so getRegionsByState and getBeaconsSeenBetween
		// return empty sets until new states or timestamps are written.
		beaconStatesPrefs.edit().clear().apply();
		timestampPrefs.edit().clear().apply();
	}
	
	@Override
	public int getScanInterval(){
		// Returns -1 until setScanInterval has stored a value; getSeenCount uses the same -1
		// default for its own key.
		return defaultPrefs.getInt( "exit_area_time", -1 );		
	}

	@Override
	public void setScanInterval( int scanInterval ){
		defaultPrefs.edit().putInt( "exit_area_time", scanInterval ).apply();
	}

	@Override
	public int getSeenCount(){
		return defaultPrefs.getInt( "exit_period_job", -1 );
	}
	
	@Override
	public void setSeenCount( int seen ){
		defaultPrefs.edit().putInt( "exit_period_job", seen ).apply();
	}

	@Override
	public boolean isInsideRegion(){
		// Reads the key that setExitTriggered writes, so it returns the last value passed there,
		// or false if none was.
		return defaultPrefs.getBoolean( "is_exit_trigged", false );		
	}

	@Override
	public void setExitTriggered( boolean exit ){
		defaultPrefs.edit().putBoolean( "is_exit_trigged", exit ).apply();
	}
}
