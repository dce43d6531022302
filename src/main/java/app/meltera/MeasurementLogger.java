/*
 * Keeps one shared logger that records measurement sessions as a list of LogFile entries, the last
 * of which is the current log that receives markers. startLogging checks that the service permits
 * logging and then sets the UI flags and starts tracking. Each logMeasurement call while the SDK
 * logs measurements records the screen centre, reports it and updates the countdown. finishLog
 * resets the flags, keeps or discards the current log and stops the scanners. init must run before
 * most methods, because it sets the controller, reporter, handler and tick task they use; setTimer
 * and setListener supply the presenters.
 */
package app.meltera;

import android.os.Handler;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.managers.NaoServiceManager;

import app.auth.AppEnvironment;
import app.auth.AppSession;
import app.auth.MainController;
import app.beacon.GeoPoint;
import app.beacon.LogFile;
import app.beacon.Marker;
import app.beacon.PositionFix;
import app.beacon.SdkConfig;
import app.beacon.ui.CalibrationPresenter;
import app.beacon.ui.TagStatusPresenter;
import app.json.Ids;
import app.maps.CoverageUpload;

import java.util.ArrayList;
import java.util.Date;

import app.options.Options;

public class MeasurementLogger {

	/**
	 * Created eagerly; getInstance returns this one object, so the entries and presenters are
	 * shared by every caller.
	 */
	private final static MeasurementLogger instance = new MeasurementLogger();
	private MainController context;
	private AnalyticsReporter beaconer;
	private int level = 0;
	private int mode = 0;
	private TagStatusPresenter listener;
	private CalibrationPresenter clock;
	/**
	 * Set by addEntry and cleared by stopLogging; addMarker and the guarded block in stopLogging
	 * depend on it.
	 */
	private boolean recording = false;
	/**
	 * Held in seconds, because the tick task subtracts it from currentTimeMillis()/1000.
	 */
	long startTime;
	Handler handler;
	Runnable tickTask;
	/**
	 * Tag sent with each analytics report for the current log; addEntry replaces it only when
	 * beacon logging applies, and stopLogging empties it.
	 */
	private String label = "";
	private boolean positionLogging = false;

	/**
	 * Raw list of LogFile objects, null until addEntry or loadEntries fills it; its last element
	 * is the current log.
	 */
	private ArrayList entries = null;	
	
	private int entryCount() { return (getLastEntry() == null ? 0 : getLastEntry().getMarkerCount()); }
		
	private void notifyListenerPause() { if (listener != null) listener.clearLabel(); }
	
	public static final MeasurementLogger getInstance() { return instance; }
    
	/**
	 * Nothing happens without a listener or while the gap dialog shows. Pending ticks are removed
	 * before run() so only one chain of delayed callbacks exists at a time.
	 */
	public void updateElapsed(long startTime1){

		if(listener != null)
		{
			if (clock.isGapDialogShowing()) {
				return;
			}
		    startTime = startTime1;
            handler.removeCallbacks(tickTask);
            tickTask.run();
		}
	}
	
	public void addEntry(String name, String picName, boolean wifiAllowed, boolean gpsAllowed) {

		SdkConfig config = SiteHolder.getInstance().getCurrentSite();

		if (entries == null)
			entries = new ArrayList();

		// Otherwise the previous label stays in place for the new entry.
		if(AppEnvironment.getInstance().isLoggingEnabled() && !AppSession.getInstance().isDemo() && FilterSettings.getInstance().beaconLogging) {
			label = Ids.generate(4);
		}

		// The index is the list size before adding, so the first log gets 0; Wi-Fi is recorded
		// only when both the site and the caller allow it.
		LogFile entry = new LogFile(picName, entries.size(), name, context.getModeName(), config.isBleEnabled(), config.isWifiEnabled() && wifiAllowed, gpsAllowed, label);

		entries.add(entry);

		entry.uploadLog();

		if(AppEnvironment.getInstance().isLoggingEnabled() && !AppSession.getInstance().isDemo() && FilterSettings.getInstance().beaconLogging) {
			beaconer.reportStart(entry.getTimeMillis(), label);
		}

		recording = true;
	}

	public void stopTicking() {
		if(listener != null) {
			handler.removeCallbacks(tickTask);
			clock.cancelGapDialog();
		}
	}

	public void stopLogging() {
		// The break makes the body run at most once, so this acts as a guarded block: it runs only
		// while recording and when there is a current log or saved data.
		while (recording && (getLastEntry() != null || AppEnvironment.getInstance().hasSavedData())) {

			context.resetSession();

			if(AppEnvironment.getInstance().isLoggingEnabled() && !AppSession.getInstance().isDemo() && FilterSettings.getInstance().beaconLogging)
				beaconer.reportEnd(System.currentTimeMillis(), label);

			label = "";

			// The whole entries list is handed to the current mission's node for this mode, if
			// that node exists.
			CoverageUpload upload = context.getAlertManager().getCurrentMission().getNode(context.getModeName());

			if (upload != null)
				upload.setPending(entries);

			break;
		}
		// Recording and ticking are cleared even when the guarded block was skipped.
		recording = false;
		stopTicking();
	}
	
	public void setProgress(int marks) { clock.setCountdown(marks); }
	
	public void addMarker(PositionFix pos) {
		// getLastEntry must not be null here, because there is no check before logPositionAt.
		if (isRecording() && positionLogging)
			getLastEntry().logPositionAt(pos.getPosition(), pos.getTimestamp());
	}

	/**
	 * A point is logged only if there are no markers yet or the last one is more than 500 ms old.
	 * For example, with the last marker at t, a call at t+300 ms returns 0 and logs nothing, and a
	 * call at t+600 ms logs. logMeasurement treats 0 as nothing to report.
	 */
	public long recordMeasurement(GeoPoint geo) {

		ArrayList<Marker> markers = getLastEntry().getMarkers();
		int sz = markers.size();

		Date date = new Date();
		Date now = date;

		if (sz == 0 || ((now.getTime() - markers.get(sz-1).getTime().getTime()) > 500))
			return getLastEntry().logPosition(geo);

        return 0;
	}
	
	public boolean writeEntry(String comment, int stop, ArrayList marks, String removed) {
		return getLastEntry().writeComments(comment, stop, marks, removed);
	}
	
	/**
	 * Deletes the current log's files and drops it from the list; with no entries nothing changes.
	 */
	public void finishLastEntry() {
		if (entries != null && !entries.isEmpty()) {
			((LogFile)entries.get(entries.size() - 1)).deleteFiles();
			entries.remove(entries.size() - 1);
		}
	}
	
	public LogFile getLastEntry() {
		return ((entries == null || entries.isEmpty()) ? null : (LogFile)entries.get(entries.size() - 1));
	}
	
	public TagStatusPresenter getListener() { return listener; }
	
	/**
	 * Builds a new list of the entries whose mode equals the controller's current mode name; it is
	 * empty when entries is null.
	 */
	public ArrayList getEntriesForDevice() {
		ArrayList filtered = new ArrayList();
		if (entries != null)
			for (LogFile trackable : (ArrayList<LogFile>)entries)
				if (trackable.getMode().equals(context.getModeName())) 
					filtered.add(trackable);
		return filtered;
	}
	
	public void notifyListenerReady() { if (listener != null) listener.hideAll(); }
	
	public boolean isRecording() { return recording; }

	/**
	 * Exceptions are printed and swallowed, so steps after a failure are skipped.
	 */
	public void logMeasurement() {
		try
		{
			if (NAOServicesConfig.isLoggingMeasurements()) {
				context.getMapView().vibrate(new long[]{0, 100, 0});

				GeoPoint pt = context.getDataManager().getScreenCenter();

				long tag = recordMeasurement(pt);

				// A position is reported only when a marker was actually recorded (non-zero tag).
				if (AppEnvironment.getInstance().isLoggingEnabled() && !AppSession.getInstance().isDemo() && FilterSettings.getInstance().beaconLogging && !((Long) tag).equals(0L)) {
					beaconer.reportPosition(tag, pt.getLatitude(), pt.getLongitude(), pt.getFloor(), label);
				}

				context.refreshView();
				setProgress(getLastEntry().getMarkerCount());
			}
			else {
				finishLog();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void startLogging() {
		try {
			// The message tells a refused permission apart from a missing service or context; in
			// both cases the toggle is reset and start is abandoned.
			if(NaoServiceManager.getService() == null || NaoServiceManager.getService().getNaoContext() == null || !NaoServiceManager.getService().getNaoContext().naoServiceManager.isLoggingAllowed()) {
				String message = (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null && !NaoServiceManager.getService().getNaoContext().naoServiceManager.isLoggingAllowed()) ? "" + "An issue with the secure beaconing configuration has been detected." : "" + "A site configuration problem is detected.";
				message += "\nPlease contact our support team.";
				context.getMainView().showTitle("Logging issue.", message);
				clock.triggerToggleLongPress();
				return;
			}

			// Starting goes ahead only when the SDK is not already logging measurements.
			if (!NAOServicesConfig.isLoggingMeasurements()) {
				FilterSettings.getInstance().recording = true;

				setProgress(0);

				context.resetSession();

				FilterSettings.getInstance().cancelVisible = true;
				FilterSettings.getInstance().idle = false;
				FilterSettings.getInstance().calibrateVisible = false;
				clock.refresh();

				context.startTracking();
				context.resetAfterSync();

				context.startFix(AppEnvironment.getInstance().getMode().equals("Evaluation"));

				// In Evaluation mode with no trackables, each option flag starts its own feature.
				if (AppEnvironment.getInstance().getMode().equals("Evaluation") && !context.hasTrackables()) {
					if (Options.getInstance().geoNotificationEnabled) context.startEvaluation();
					if (Options.getInstance().trackingEnabled) context.startDemoMode();
					if (Options.getInstance().analyticsEnabled) context.startCalibration();
				}
			} else {
				clock.triggerToggleLongPress();
				context.getMainView().showToast("Issue starting log. Please contact support team if necessary.");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void showLogDialog() {
		context.getMainView().showReportDialog();
	}

	public void finishLog() {
		try {
			// The flags are reset first so the UI returns to idle before later steps can fail.
			FilterSettings.getInstance().suppressed = false;
			FilterSettings.getInstance().recording = false;

			context.getDataManager().refreshMap();

			FilterSettings.getInstance().cancelVisible = false;
			FilterSettings.getInstance().idle = true;
			FilterSettings.getInstance().calibrateVisible = true;

			notifyListenerPause();
			clock.refresh();

			if (NAOServicesConfig.isLoggingMeasurements()) {
				// A log with markers is kept, while an empty one is stopped and then removed.
				if (entryCount() != 0) {
					stopLogging();
					((MainController.MainView2) clock.getView()).showEmpty();
				} else {
					stopLogging();
					finishLastEntry();
					context.getMainView().showToast("No markers in log. Current log is discarded.");
				}
			} else {
				stopLogging();
				context.getRecorder().finishLastEntry();
				context.getMainView().showToast("Issue saving log. Please contact support team if necessary.");
			}

			// Every path that reaches here without an exception stops all four scanners.
			context.stopWifi();
			context.stopBeaconScan();
			context.stopGps();
			context.stopBeacon();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setTimer(CalibrationPresenter clock) {
		this.clock = clock;
	}
	
	public void loadEntries(String mode) {
		// The record toggle is offered in the modes that record logs.
		FilterSettings.getInstance().recordToggleVisible = AppEnvironment.getInstance().isLoggingEnabled();
		// Entries become the eligible list of this mode's node in the current mission, or null
		// when the mode has no node.
		CoverageUpload logged = MissionManager.getInstance().getCurrentMission().getNode(mode);
		entries = (logged == null ? null : logged.getEligible());
	}
		
	public void init(MainController context1) {
		context = context1;
		entries = null;
		beaconer = new AnalyticsReporter(context);
		// The Handler uses the main looper, so ticks run on the UI thread.
		handler = new Handler(context.getActivity().getApplication().getMainLooper());
		tickTask = new Runnable() {
                @Override
                public void run() {

					// Elapsed whole seconds since startTime; with startTime 100, ticks at 103 and
					// 104 repost, and the tick at 105 does not, so updates stop after about five
					// seconds.
					long secondsNow = System.currentTimeMillis()/1000;
					long elapsed = secondsNow - startTime;

                    try {

						// The finally block below still reposts the tick if this call throws.
						clock.updateGapProgress(elapsed);

                    } finally {
                        // 100% guarantee that this is always called.
						if(elapsed < 5)
							handler.postDelayed(tickTask, 1000);
                    }
                }
        };
	}
	
	public void setListener(TagStatusPresenter listener1) { listener = listener1; }
	
	public void setLevel(int i) { 
		level = i;
		// The stored value is also pushed to the listener when one is set.
		if (listener != null) listener.updateSecondCount(level);
	}
	
	public void setMode(int i) { 
		mode = i;
		if (listener != null) listener.updateFirstCount(mode);
	}		
	
	/**
	 * While on, the position fixes are added to the current log as markers.
	 */
	public void setPositionLogging(boolean enabled) { positionLogging = enabled; }

	/**
	 * Closes the current log at this time before its entries are handed on.
	 */
	public void flush() {
		// The end time is set only when there is a current log.
		if (getLastEntry() != null) getLastEntry().setEndTime(System.currentTimeMillis());
	}

	public void setCount(int i) { if (listener != null) listener.updateLabelCount(i); }
	
	public void setPaused(boolean pause) { 
		if (listener != null) listener.applyLabelState(pause);
	}
		
	public void notifyListenerStop() { if (listener != null) listener.showAll(); }
		
}
