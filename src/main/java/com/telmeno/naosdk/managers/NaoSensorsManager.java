/*
 * Keeps at most one instance of each sensor kind and hands them out through create, which reuses
 * an existing instance and only rebinds its observer. Logger code can instead call switchSensors,
 * which first builds every missing sensor without an observer and then turns each one on or off
 * according to its flag. Status reporting, shutdown and BLE settings all work on these same shared
 * fields, so a sensor built by either path is seen by all of them. WiFi and BLE sensors feed their
 * results back through onNewMeasurement, which forwards access point and beacon counts to the
 * registered logger listener. The significant-motion sensor drives a timed motion flag, and the
 * wakelock methods take or release the service wakelock depending on timeout length, API level and
 * geofence or beacon region.
 */
package com.telmeno.naosdk.managers;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.MeasurementFormatter;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.WifiScanResultSet;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.BackgroundScanController;
import com.telmeno.sensors.BleSensor;
import com.telmeno.sensors.BleScanSensor;
import com.telmeno.sensors.CellInfoSensor;
import com.telmeno.sensors.MemsMagnetoSensor;
import com.telmeno.sensors.MemsSensor;
import com.telmeno.sensors.OSLocSensor;
import com.telmeno.sensors.SignificantMotionSensor;
import com.telmeno.sensors.WifiCellIdSensor;
import com.telmeno.sensors.WifiSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import motion.MotionEventListener;
import motion.MotionTask;
import resources.NotificationStrings;

/**
 * As the sensor proxy factory, it receives create requests; as a measurement listener, it gets
 * WiFi and BLE results; as a motion listener, it gets motion start and end events.
 */
public class NaoSensorsManager extends ISensorProxyFactory implements MeasurementListener, MotionEventListener
{	
	
	/**
	 * Values of the map built by getNaoSensorsStatus.
	 */
	public enum SENSORSTATE {NOT_AVAILABLE, NOT_RUNNING, RUNNING};
	
	/**
	 * These fields stay null until create or initAllSensors builds them; every method here checks
	 * for null before use.
	 */
	protected WifiSensor myWifiSensor;
	protected BleSensor myBleSensor;
	protected MemsSensor myMemsSensor;
	protected OSLocSensor myOSLocSensor;
	protected WifiCellIdSensor myWifiCellIdSensor;
	protected CellInfoSensor myCellInfoSensor;
	protected MemsMagnetoSensor myMemsMagnetoSensor;
	protected SignificantMotionSensor mySignificantMotionSensor;
	
	
	private ContextWrapper myContext;
	private LoggerNaoLocationListener myLoggerListener; //to notify logger of the number of wifi APs and ble beacons measured
	
	 /**motion detection module */
	private MotionTask mMotionTask;
	
	//to synchronize measurement handling
    private Object lockMeasurement = new Object();
	
	/**
	 * Only the significant-motion sensor is built here, with this object as its listener, so
	 * motion events reach motionStartEvent; every other sensor is built lazily.
	 */
	public NaoSensorsManager(ContextWrapper context)
	{
		myContext = context;
		if (mySignificantMotionSensor == null){
			mySignificantMotionSensor = new SignificantMotionSensor(myContext, null);
			mySignificantMotionSensor.setListener(this);
		}
	}
	
	/**
	 * Before Android 12 both BLUETOOTH and BLUETOOTH_ADMIN must be granted. From Android 12 on, a
	 * missing BLUETOOTH_SCAN is only logged and the method still returns true.
	 */
	private boolean checkBluetoothPermission(ContextWrapper context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Android < 12
			int has_perm1 = context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
			int has_perm2 = context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);

			return !((has_perm1 != PackageManager.PERMISSION_GRANTED) || (has_perm2 != PackageManager.PERMISSION_GRANTED));
		} else { // Android >= 12
			boolean scan_fine = (context.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
			if (!scan_fine)
				Log.writeToLog(getClass().getSimpleName(), "Android12 BLUETOOTH_SCAN permission not granted");
			return true;
		}
	}
	
	
	
	@Override
	public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver pNaoSensorsObserver) 
	{
		// Each branch below reuses the existing instance and only replaces its observer, or builds
		// a new one bound to that observer.
		Log.restricted(getClass().getName(), "Create ISensorProxy from native : " + sensorType);
			
		switch (sensorType)
		{
		
		case BLE:
			if (myBleSensor != null) {
				myBleSensor.setSensorObserver(pNaoSensorsObserver);
				myBleSensor.registerOutputInterface(this);
			}
			else
			{
				// When startBleSensor returns false, myBleSensor is still null after a permission
				// refusal, or holds the incompatible BleScanSensor it stored, and that value is
				// returned unregistered.
				if (startBleSensor(myContext,pNaoSensorsObserver)) 
					myBleSensor.registerOutputInterface(this);
			}
			
			// Creating BLE also creates a CellInfoSensor with no observer. A later CELLINFO
			// request then takes the reuse branch, which switches it on.
			if (myCellInfoSensor == null)
				myCellInfoSensor = new CellInfoSensor(myContext, null);
			return myBleSensor;

		case MEMS:
			if (myMemsSensor != null)
			{
				myMemsSensor.setSensorObserver(pNaoSensorsObserver);
			}
			else
			{
				myMemsSensor = new MemsSensor(myContext, pNaoSensorsObserver);
			}
			return myMemsSensor;
		
		case LOCOS:
			if (myOSLocSensor != null)
			{
				myOSLocSensor.setSensorObserver(pNaoSensorsObserver);
			}
			else
			{
				myOSLocSensor = new OSLocSensor(myContext, pNaoSensorsObserver);
			}
			return myOSLocSensor;
			
		case MEMS_MAGNETO:
			
			if (myMemsMagnetoSensor != null)
			{
				myMemsMagnetoSensor.setSensorObserver(pNaoSensorsObserver);
			}
			else
			{
				// Passes whatever myMemsSensor holds now, so MEMS must be created before
				// MEMS_MAGNETO for the magneto sensor to get it; otherwise null is passed. The new
				// instance gets no observer here.
				myMemsMagnetoSensor = new MemsMagnetoSensor(myContext, myMemsSensor);
			}
			return myMemsMagnetoSensor;
		
		case CELLID:
			if (myWifiCellIdSensor != null) {
				myWifiCellIdSensor.setSensorObserver(pNaoSensorsObserver);
			} else {
				myWifiCellIdSensor = new WifiCellIdSensor(myContext, pNaoSensorsObserver);
			}
			return myWifiCellIdSensor;
			
		case CELLINFO:
			if (myCellInfoSensor != null) {
				myCellInfoSensor.setSensorObserver(pNaoSensorsObserver);
				// Unlike the other kinds, CELLINFO is switched on as soon as it is requested, with
				// service provenance.
				myCellInfoSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_SERVICE);
			} else {
				myCellInfoSensor = new CellInfoSensor(myContext, pNaoSensorsObserver);
				myCellInfoSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_SERVICE);
			}
			return myCellInfoSensor;
		
		case WIFI :
			if (myWifiSensor != null) {
				myWifiSensor.setSensorObserver(pNaoSensorsObserver);
			} else {
				myWifiSensor = new WifiSensor(myContext, pNaoSensorsObserver,false);
			}
			// Registration runs on both branches, so a WiFi sensor first built by initAllSensors
			// is also wired to onNewMeasurement.
			myWifiSensor.registerOutputInterface(this);
			
			return myWifiSensor;

		default :
			Log.alwaysWarn(getClass().getName(), "sensorType problem ...");
			return null;
		}
	}
	
	private boolean startBleSensor(ContextWrapper context, ISensorObserver observer)
	{
		if(!checkBluetoothPermission(context))
		{
			Log.alwaysWarn(getClass().getName(), "BLUETOOTH permission not granted to the given package ...");
			return false;
		}
		
	    Log.alwaysWarn(getClass().getName(), "Device on version >= 4.3  -> Create BleSensor43");
	    
	    // The sensor is stored before the hardware check, so the field is set even when false is
	    // returned for an incompatible device.
	    myBleSensor = new BleScanSensor(context, observer);
	    if (myBleSensor.isHardwareCompatible()) {
			// Copies the current NaoContext flag once at creation; later changes to the flag do
			// not reach an existing sensor.
			myBleSensor.setAdvancedControlEnabled(NaoContext.advancedBleSensorControl);
			return true;
	    } else {
			Log.alwaysWarn(getClass().getName(), "BlueTooth LE not suported for this device: "+Build.MODEL);
		}
		return false;
	}
	
	public BleSensor getBleSensor()
	{
		return myBleSensor;
	}
	
	/**
	 * A missing or inactive sensor reports NOT_AVAILABLE whatever its running flag says.
	 */
	private SENSORSTATE getSensorState(BaseSensor sensor)
	{
		if(sensor == null || !sensor.isActive())
			return SENSORSTATE.NOT_AVAILABLE;
		else
		{
			if(sensor.isRunning())
				return SENSORSTATE.RUNNING;
			else
				return SENSORSTATE.NOT_RUNNING;
		}
	}
	
	public Map<String, SENSORSTATE> getNaoSensorsStatus()
	{
		// A sensor field that is still null, such as BLE after a refused permission, is reported
		// as NOT_AVAILABLE.
		Map<String, SENSORSTATE> statusDict = new HashMap<String, NaoSensorsManager.SENSORSTATE>();
		// Same rule as getSensorState, written inline.
		statusDict.put(myContext.getString(NotificationStrings.locOsSensorName), (myOSLocSensor != null && myOSLocSensor.isActive()) ? (myOSLocSensor.isRunning() ? SENSORSTATE.RUNNING : SENSORSTATE.NOT_RUNNING) : SENSORSTATE.NOT_AVAILABLE) ;
		statusDict.put(myContext.getString(NotificationStrings.wifiSensorName),getSensorState(myWifiSensor));
		statusDict.put(myContext.getString(NotificationStrings.wifiCellIdSensorName),getSensorState(myWifiCellIdSensor));
		statusDict.put(myContext.getString(NotificationStrings.bleSensorName),getSensorState(myBleSensor));
		statusDict.put(myContext.getString(NotificationStrings.memsSensorName),getSensorState(myMemsSensor));
		// Magnetometer and gyroscope both come from myMemsMagnetoSensor. Their availability is
		// judged by hardware presence rather than isActive, and the gyroscope counts as RUNNING
		// when isGyroActive is true instead of isRunning.
		statusDict.put(myContext.getString(NotificationStrings.magnetoSensorName),(myMemsMagnetoSensor == null || !myMemsMagnetoSensor.isMagnetometerAvailable()) ? SENSORSTATE.NOT_AVAILABLE : 
			(myMemsMagnetoSensor.isRunning() ? SENSORSTATE.RUNNING : SENSORSTATE.NOT_RUNNING)) ;
		statusDict.put(myContext.getString(NotificationStrings.gyroSensorName),(myMemsMagnetoSensor == null || !myMemsMagnetoSensor.isGyroAvailable()) ? SENSORSTATE.NOT_AVAILABLE : 
			(myMemsMagnetoSensor.isGyroActive() ? SENSORSTATE.RUNNING : SENSORSTATE.NOT_RUNNING)) ;
		// No pressure sensor is driven, but the sensors dialog reads its entry.
		statusDict.put(myContext.getString(NotificationStrings.pressureSensorName), SENSORSTATE.NOT_AVAILABLE);
			
		return statusDict;
	}
	
	/**
	 * Each existing sensor is quit in turn. The fields keep their references afterwards, so a
	 * later create or switchSensors call takes the reuse branches on the quit instances.
	 */
	public void quit(){
		if(this.myWifiSensor!=null){
		     Log.alwaysWarn(getClass().getName(), "quit wifi sensor  .....");
			this.myWifiSensor.quit();
		}
		if(myBleSensor!=null){
		     Log.alwaysWarn(getClass().getName(), "quit ble sensor  .....");
			this.myBleSensor.quit();
		}
		if(this.myOSLocSensor!=null){
		     Log.alwaysWarn(getClass().getName(), "quit osloc sensor  .....");
			this.myOSLocSensor.quit();
		}
		if(this.myMemsSensor!=null){
			Log.alwaysWarn(getClass().getName(), "quit mems sensor  .....");
			 this.myMemsSensor.quit();
		}
		if(this.myMemsMagnetoSensor!=null){
			 Log.alwaysWarn(getClass().getName(), "quit mems magneto sensor  .....");
			this.myMemsMagnetoSensor.quit();
		}
		if(this.myWifiCellIdSensor!=null){
			 Log.alwaysWarn(getClass().getName(), "quit wifi cellId sensor  .....");
			this.myWifiCellIdSensor.quit();
		}
		if(this.myCellInfoSensor!=null){
			 Log.alwaysWarn(getClass().getName(), "quit cellInfo sensor  .....");
			this.myCellInfoSensor.quit();
		}
	}
	
	/**
	 * Four flags drive seven sensors: wifiOn drives WiFi and WiFi cell-id, bleOn drives BLE and
	 * cell info, memsOn drives MEMS and magneto, and locosOn drives OS location. For example,
	 * switchSensors(true, false, false, false) turns on WiFi and cell-id and turns off the other
	 * five. Every order carries logger provenance.
	 */
	public void switchSensors(boolean wifiOn, boolean bleOn, boolean memsOn, boolean locosOn)
	{ 
		//Initialize all sensors
		initAllSensors();
		
		// After initAllSensors only myBleSensor can still be null here, after a refused
		// permission; the other null checks just guard the same shape.
		if(myWifiCellIdSensor!=null && wifiOn){
			myWifiCellIdSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
			 Log.alwaysWarn(getClass().getName(), "Starting wifi cell-d sensors from logger .....");
		}
		else if(myWifiCellIdSensor!=null && !wifiOn){
			 myWifiCellIdSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
			 Log.alwaysWarn(getClass().getName(), "Stoping wifi cell-d sensors from logger .....");
		}	
				
		if(myWifiSensor!=null && wifiOn){
			myWifiSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Starting wifi sensors from logger .....");
		}
		else if(myWifiSensor!=null && !wifiOn) {
			myWifiSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Stoping wifi sensors from logger .....");
		}
		
	
		if(myBleSensor!=null && bleOn)
		{	
			
			myBleSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
			Log.alwaysWarn(getClass().getName(), "Starting ble sensors from logger .....");
		}
		else if(myBleSensor!=null && !bleOn) {
			myBleSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
			 Log.alwaysWarn(getClass().getName(), "Stoping ble sensors from logger .....");
		}
		
		if(myOSLocSensor!=null && locosOn)
		{
			myOSLocSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
		     Log.alwaysWarn(getClass().getName(), "Starting locos sensors from logger .....");
		}
		else if(myOSLocSensor!=null && !locosOn) {
			myOSLocSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Stoping locos sensors from logger .....");
		}
		
		if(myMemsSensor!=null && memsOn)
		{
			myMemsSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Starting mems sensors from logger .....");
		}
		else if(myMemsSensor!=null && !memsOn) {
			myMemsSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Stoping mems sensors from logger .....");
		}
		
		if(myMemsMagnetoSensor!=null && memsOn)
		{
			myMemsMagnetoSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
		     Log.alwaysWarn(getClass().getName(), "Starting mems magneto sensors from logger .....");
		}
		else if(myMemsMagnetoSensor!=null && !memsOn) {
			myMemsMagnetoSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
			 Log.alwaysWarn(getClass().getName(), "Stoping mems magneto sensors from logger .....");
		}
		
		if(myCellInfoSensor!=null && bleOn)
		{
			myCellInfoSensor.switchSensor(BaseSensor.ORDER_TURN_ON, BaseSensor.ORDER_PROVENANCE_LOGGER);
		     Log.alwaysWarn(getClass().getName(), "Starting cell info sensors from logger .....");
		}
		else if(myCellInfoSensor!=null && !bleOn) {
			myCellInfoSensor.switchSensor(BaseSensor.ORDER_TURN_OFF, BaseSensor.ORDER_PROVENANCE_LOGGER);
		      Log.alwaysWarn(getClass().getName(), "Stoping cell info sensors from logger .....");
		}
	}

	/**
	 * Builds each missing sensor with a null observer. MEMS is built before magneto so that a
	 * magneto created here receives a non-null MEMS sensor. WiFi and a successfully started BLE
	 * are registered for measurements, as create does.
	 */
	private void initAllSensors()
	{
		if(myWifiSensor==null)
		{
			myWifiSensor = new WifiSensor(myContext, null,false);
			myWifiSensor.registerOutputInterface(this);
		}
		if (myBleSensor==null)
		{
			// A failed start leaves BLE unregistered, and no retry happens until the next call
			// finds the field still null or create is called.
			if (startBleSensor(myContext, null)) 
				myBleSensor.registerOutputInterface(this);
		}
		if(myMemsSensor==null)
			myMemsSensor = new MemsSensor(myContext, null);
		if(myOSLocSensor==null)
			myOSLocSensor = new OSLocSensor(myContext, null);
		if(myMemsMagnetoSensor==null)
			myMemsMagnetoSensor = new MemsMagnetoSensor(myContext, myMemsSensor);
		if(myWifiCellIdSensor==null)
			myWifiCellIdSensor = new WifiCellIdSensor(myContext, null);
		if(myCellInfoSensor==null)
			myCellInfoSensor = new CellInfoSensor(myContext, null);

	}

	/**
	 * These BLE setters do nothing until a BLE sensor exists, so values sent earlier are not kept
	 * for a sensor built later.
	 */
	@Override
	public void setUuidMap(UuidMap bleUuidMap)
	{
		if(myBleSensor!=null)
			myBleSensor.setUuidMap (bleUuidMap, false);
	}
	
	@Override
	public void bleResetEnabled(boolean resetEnabled)
	{
		if(myBleSensor!=null)
			myBleSensor.setResetEnabled(resetEnabled);
	}

	@Override
	public void setBLEDevicesScanFilter(ArrayList<String> scanFilter) {
		if(myBleSensor!=null) {
			// scanFilter must be non-null when a BLE sensor exists, because its size is read
			// before forwarding.
			Log.alwaysWarn("SCANFILTER", "size: "+scanFilter.size());
			myBleSensor.setDevicesFilter(scanFilter);
		}
	}
	
	@Override
	public void onNewLocOsStatus(boolean userOn)
	{
		
	}

	/**
	 * Releases unless the timeout is long, the API level is below 26 and the device is inside an
	 * OS geofence. For example, on API 24 with a long timeout inside a geofence the wakelock is
	 * kept; on API 26 or higher it is always released.
	 */
	@Override
	public void releaseWakelock(boolean isLongTimeout)
	{
		// below API 26, a long timeout keeps the wakelock while inside an OS geofence
		if (!isLongTimeout || Build.VERSION.SDK_INT >= 26 || !AndroidGeofencingService.isInsideOSGeofence(myContext)) { 
			NaoServiceManager.releaseWakeLock();
		}
	}

	@Override
	public void requestWakelock(boolean isLongTimeout)
	{
		// A short timeout always acquires. A long timeout acquires only inside an OS geofence
		// below API 26, or inside a beacon region from API 26 on.
		if (!isLongTimeout || (Build.VERSION.SDK_INT < 26 && AndroidGeofencingService.isInsideOSGeofence(myContext)) || (Build.VERSION.SDK_INT >= 26 && BackgroundScanController.isInsideBeaconRegion(myContext))) { 
			NaoServiceManager.acquireWakeLock(myContext.getApplicationContext());
		}
	}

	public SignificantMotionSensor getSignificantMotionSensor()
	{
		return mySignificantMotionSensor;
	}

	/**
	 * The first event builds and starts the task; later events restart the same task, pushing back
	 * its call to motionEndEvent, so repeated motion keeps the flag at 1.
	 */
	@Override
	public void motionStartEvent() {
		// Motion Event Processing
		if (mMotionTask == null) {
			mMotionTask = new MotionTask(60); //triggers a call to motionEndEvent after the duration of time out
			mMotionTask.start(this);
		}else{
			mMotionTask.restart(60);
		}
		NaoServiceManager.getService().getNaoContext().naoServiceManager.setMotionEvent(1);
		Log.logDebugLine(myContext, "[MOTION] START");
	}

	/**
	 * The flag is cleared here, but mMotionTask is kept so that the next start event restarts it
	 * instead of building a new one.
	 */
	@Override
	public void motionEndEvent() {
		// Motion Event Processing
		NaoServiceManager.getService().getNaoContext().naoServiceManager.setMotionEvent(0);
		Log.logDebugLine(myContext, "[MOTION] END");
	}

	@Override
	public void onNewMeasurement(MeasurementFormatter measurement)
	{
		// WiFi and BLE sensors can report from different threads; the lock serialises the type
		// checks and listener calls.
		synchronized(lockMeasurement){
			// Exact class comparison, so subclasses of WifiScanResultSet or BleMeasurement fall
			// through and are not reported.
			if(measurement.getClass() == WifiScanResultSet.class){
				WifiScanResultSet wifiMeasResultSet = (WifiScanResultSet) measurement;
				int nbWifiAPs  = wifiMeasResultSet.getEntryCount();
				// With no logger listener registered, the counts are dropped.
				if(myLoggerListener!=null)
					myLoggerListener.NotifyWifiAPsNumberUpdate(nbWifiAPs);
			} 
			else if(measurement.getClass() == BleMeasurement.class) {
				BleMeasurement bleMeasResultSet = (BleMeasurement) measurement;
				int nbBLEBeacons  = bleMeasResultSet.getNbMeas();
				if(myLoggerListener!=null)
					myLoggerListener.NotifyBleBeaconsNumberUpdate(nbBLEBeacons);
			}
		}	
	}

	/**
	 * Replaces any earlier listener; passing null stops the count notifications.
	 */
	public void regsiterLoggerListener(LoggerNaoLocationListener listener) {
		myLoggerListener = listener;
	}
}
