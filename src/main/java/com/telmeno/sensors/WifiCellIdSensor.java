/*
 * Sends the current Wi-Fi connection info to the observer as CELLID data, on a dedicated looper
 * thread. Public commands post numbered messages to WifiCellIdHandler, which calls
 * startCollecting, stopSensorImpl, restartSensor or quitImpl on that thread. While running, a
 * delayed task every scanDelayMs fills cellIdCollector from the connection info. When that
 * succeeds it reports the data and schedules the next task, and reportGeneration lets a stop
 * cancel tasks already queued.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.WifiScanInfo;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class WifiCellIdSensor extends BaseSensor {
	/**
	 * Static, so it is shared by all instances and is replaced by the most recent run; it stays
	 * null until the sensor thread reaches run, and commands sent before then are dropped.
	 */
	protected static WifiCellIdHandler handler;
	protected long scanDelayMs = 1100;
	private WifiManager wifiManager = null;
	/**
	 * Each scheduled task captures this value and stopSensorImpl increments it: a task queued at 3
	 * that fires after a stop sees 4 and exits without reporting or rescheduling.
	 */
	private int reportGeneration = 0;
	protected final WifiScanInfo cellIdCollector;

	private void initWifiManager() {
		Context appContext = mCtxtWrap.getApplicationContext();
		wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The collector's lock keeps serialisation and reset together, so data added between send and
	 * reset is not lost.
	 */
	private void reportCellIdData() {

		// status 2: running
		synchronized (cellIdCollector) {
			if (mStatus == STATUS_RUNNING) {
				if (mSensorObserver != null) {
					Log.restricted(TAG, "*************** wifiCellIdMeas");
					mSensorObserver.notifyOfNewData(TSENSORTYPE.CELLID, cellIdCollector.toByteArray());
				}
				cellIdCollector.reset();
				if(mStatus==2){
					scheduleCellIdReport(); // schedule the next report
				}
			}
		}

	}

	/**
	 * Acts only while running: dropping queued work and bumping the generation first means the
	 * fresh startCollecting chain is the only one left.
	 */
	public void restartSensor() {
		Log.restricted(getClass().getName(),"reset lvl1");
		if(mStatus!=2) return;
		stopSensorImpl();
		startCollecting();
	}

	protected void scheduleCellIdReport(){

		// Runs on the sensor looper. When updateFromWifiInfo returns false (not connected), no
		// report is sent and the check is made again later.
		final int generation = reportGeneration;
		new Handler(myLooper).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (generation != reportGeneration) return;
				if(cellIdCollector.updateFromWifiInfo(wifiManager.getConnectionInfo()))
					reportCellIdData();
				else if (mStatus == STATUS_RUNNING)
					scheduleCellIdReport();
			}
		}, scanDelayMs);	
	}

	public boolean startCollecting() {

		// An early return avoids starting a second report chain, which would double the report
		// rate.
		if(mStatus ==2) return true;

		setSensorStatus(STATUS_READY);

		if (mStatus != STATUS_READY) {
			Log.alwaysWarn(getClass().getName(), "Cannot start Wifi cell-id sensor: previous state = " + mStatus);
			return false;
		} else {
			// When reached through the handler, the posted task can only run after this method
			// returns, so it already sees STATUS_RUNNING.
			scheduleCellIdReport();
			setSensorStatus(STATUS_RUNNING);
			mOrder = ORDER_TURN_ON;
			return true;
		}
	}

	public WifiCellIdSensor(ContextWrapper context, ISensorObserver observer) {

		TAG = "[WifiCellId]";
		mSensorObserver = observer;
		mThread = new Thread(this);
		mThread.setName("WIFI_CELL_ID_Thread");
		mThread.start();
		setSensorStatus(STATUS_OFF);
		int lvl = 1;
		if (context==null) {
			lvl = -1;
		} else {
			mCtxtWrap = context;
		}
		// Status becomes -1 without a context and 1 with one; wifiManager is only created when a
		// context is given.
		setSensorStatus(lvl);

		if (context != null) {
			this.initWifiManager();
		}
		cellIdCollector = new WifiScanInfo();
	}

	@Override
	protected void finalize() {
		setSensorStatus(STATUS_OFF);
		mCtxtWrap = null;
		wifiManager = null;
	}

	@Override
	public boolean isActive() {
		return wifiManager.isWifiEnabled();
	}

	@Override
	public boolean isRunning() {
		return mStatus == STATUS_RUNNING;
	}
	@Override
	public void pause() {
		// not pausable
	}

	@Override
	public void quit() {
		// Checking for a pending 7 keeps repeated quit calls down to one queued quit message.
		if (handler!=null&&!handler.hasMessages(7)) {
			// Send the sensor-thread a message... this will make it quit its infinite loop.
			handler.sendEmptyMessage(7);
		}
	}

	public void quitImpl() {
		super.quit();

	}

	@Override
	public void reset() {
		super.reset();
		Log.alwaysWarn(getClass().getName(),"Reset Wifi Cell-d sensors from native .....");
		if (handler!=null) {
			// Removing before sending leaves at most one reset pending.
			handler.removeMessages(6);
			handler.sendEmptyMessage(6);
		}
	}

	@Override
	public void resume() {
		// not pausable
	}

	@Override
	public void run() {
		// Use this thread as the main thread for this sensor

		Looper.prepare();
		myLooper = Looper.myLooper();


		Log.restricted(getClass().getName(),"Wifi Cell-id Looper.prepare() ");
		handler = new WifiCellIdHandler(this);
		mOrder = ORDER_UNDEFINED;

		Looper.loop();
	}

	@Override
	public void setConfigParam(SensorConfigParam param) {
		// do nothing
	}

	@Override
	public void start() {
		super.start();
		Log.alwaysWarn(getClass().getName(),"Starting Wifi Cell-Id sensors from native .....");
		switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
	}

	@Override
	public boolean startSensor() {
		boolean appearsToWork = false;
		if (handler!=null) {
			handler.sendEmptyMessage(2);
			// True only means the message was queued, not that collecting started.
			appearsToWork = true;
		}
		return appearsToWork;
	}

	@Override
	public void stop() {
		super.stop();
		Log.alwaysWarn(getClass().getName(),"Stoping Wifi cell-id sensors from native .....");
		switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
	}

	@Override
	public void stopSensor() {
		if(handler!=null) {
			if(!handler.hasMessages(5)) {
				handler.sendEmptyMessage(5);
			}
		}
		// Waits at most 10 × 20 ms = 200 ms for the sensor thread to leave RUNNING or PAUSE; an
		// interrupt ends the wait, and the method returns either way.
		for (int i=0;i<10;i++) {
			try {
				if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE) {
					Thread.sleep(20); // wait for the sensor to stop
				} else break;
			} catch (InterruptedException e2) {
				break;
			}
		}
	}

	/**
	 * Runs on the sensor thread; pending codes 2 and 7 are kept so a queued start or quit still
	 * happens.
	 */
	public void stopSensorImpl() {
		if (handler!=null) {
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(3);
			handler.removeMessages(6);
			handler.removeMessages(5);
		}
		reportGeneration++;
		mOrder = ORDER_TURN_OFF;
		setSensorStatus(STATUS_READY);
	}


	protected static class WifiCellIdHandler extends Handler {

		/**
		 * A weak reference lets queued messages not keep the sensor alive; once it is collected,
		 * messages are ignored.
		 */
		protected WeakReference ownerRef;

		public WifiCellIdHandler(WifiCellIdSensor sensor) {
			ownerRef = new WeakReference(sensor);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg!=null) {
				WifiCellIdSensor sensor = (WifiCellIdSensor) ownerRef.get();
				if (sensor != null) {

					switch (msg.what) {
						case 2:
							sensor.startCollecting();
							break;
						case 6:
							sensor.restartSensor();
							break;
						case 5:
							sensor.stopSensorImpl();
							break;
						case 1:
							synchronized (sensor.cellIdCollector) {
								sensor.reportCellIdData();
							}
							break;
						// Codes 3 and 4 are accepted and do nothing.
						case 3:
							break;
						case 4:
							break;
						case 7:
							sensor.quitImpl();
							break;
						default:
							Log.alwaysError(getClass().getName(),"Unexpected message!");
							break;
					}
				}
			}
		}
	}

}
