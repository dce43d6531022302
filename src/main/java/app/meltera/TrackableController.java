/*
 * Keeps the app's set of trackables and tracks which ones are selected, queued, pinned, flagged or
 * logging, and sends start and stop logging commands for them to the server in batches. Callers
 * change these id sets, keyed by each trackable's getBuilding() value, and then call
 * publishCounts, which rebuilds per-tag counts off the main thread and passes them to every
 * CountsListener. Incoming data from the MqttTracker updates the store only for ids that are
 * logging. Beacon measurements add newly seen trackables to the list panel. The display panel and
 * list panel must be set before most actions run, because those actions call them without null
 * checks.
 */
package app.meltera;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naosdk.api.LoggerBeaconData;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.beacon.Geofence;
import app.beacon.LocationFix2;
import app.beacon.ui.TrackableControlPanel;
import app.beacon.ui.TrackableListPresenter;
import app.batch.BatchCallback;
import app.batch.BatchRunner;
import app.concurrent.Executors2;
import app.json.Ids;
import app.json.LogHelper;
import app.json.ToastHelper;
import app.json.UrlHelper;
import app.map.overlay.TrackableOverlay;
import app.maps.ItemRegistry;
import app.maps.PostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TrackableController implements ZoneListener, MqttTracker.MessageListener {

    /**
     * Panel for the current trackable. It is dereferenced directly in publishCounts,
     * selectTrackable and the messaging paths, so it must be set with setDisplayPanel before those
     * run.
     */
    private TrackableControlPanel displayPanel;
    private CoverageServiceController resultHandler;
    /**
     * The single "current" trackable, separate from the multi-selection in selectedIds. The
     * *Current methods read its getBuilding() value and expect it to be non-null.
     */
    private LocationFix2 selectedTrackable;
    private TrackableOverlay overlay;
    private TrackableListPresenter listPanel;
    private final MqttTracker syncScheduler;
    /**
     * Comments are keyed by id. getCommentsByName converts them to MAC keys when it builds its
     * result.
     */
    private final HashMap<Integer, String> comments = new HashMap<>(); // id -> comment
    /**
     * Maps each tag to the selected ids that carry it. It is rebuilt from scratch by
     * rebuildTagIndex, and every access is synchronized on this map because the rebuild runs on a
     * background thread.
     */
    private final HashMap<String, HashSet<Integer>> idsByTag = new HashMap<>();
    private final HashSet<Integer> pinnedIds = new HashSet<>();
    private final HashSet<Integer> flaggedIds = new HashSet<>();
    private final ItemRegistry trackableStore;
    private final MainController.MainView2 host;
    private final Context context;
    public final List<CountsListener> listeners = new ArrayList<>();
    /**
     * Ids for which a start command was sent. This set and selectedIds are not final because
     * recomputeSets replaces them with new sets, so references taken earlier from getLoggingIds or
     * getSelectedIds stop tracking later changes.
     */
    private HashSet<Integer> loggingIds = new HashSet<>();
    private HashSet<Integer> selectedIds = new HashSet<>();
    private final HashSet<Integer> queuedIds = new HashSet<>();
    /**
     * Last known fix validity per logging id. Ids are entered as UNKNOWN when logging starts and
     * removed when it stops.
     */
    private final HashMap<Integer, LocationFix2.FixValidity> loggingStates = new HashMap<>();
    private final int sessionMode;
    public long sequence = 1;
    private boolean enabled = true;


    public TrackableController(Context context, MainController.MainView2 host, ItemRegistry itemRegistry, int sessionMode) {
        this.context = context;
        this.trackableStore = itemRegistry;
        this.host = host;
        this.sessionMode = sessionMode;
        // The controller is passed both as the tracker's owner and as its message listener, so
        // parsed data comes back through onDataReceived.
        syncScheduler = new MqttTracker(this, 2, this);
        NaoMapView mapView = host.getMapViewInstance();
        overlay = new TrackableOverlay(mapView, this);
        // Registers the overlay with the map so trackables are drawn. enableUpdates then switches
        // edit mode on, through the main thread.
        mapView.getOverlayFactory().addOverlay(overlay, true);
        enableUpdates();
    }

    private void refreshList() {
        if (listPanel != null) listPanel.refreshView();
    }

    /**
     * Clears and refills the tag index from the current selection. Each tag of a selected
     * trackable gets an entry, and its id is added to that entry's set. For example, selected ids
     * 4 and 7 tagged "a" and "a,b" give a=2 and b=1. Exceptions are printed and leave the map
     * partly filled.
     */
    private void rebuildTagIndex() {
        synchronized (idsByTag) {
            idsByTag.clear();
            try {
                for (LocationFix2 t : getSelectedTrackables()) {
                    for (String tag : t.getTags()) {
                        if (!idsByTag.containsKey(tag)) idsByTag.put(tag, new HashSet<>());
                        if (selectedIds.contains(t.getBuilding())) {
                            idsByTag.get(tag).add(t.getBuilding());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Identity key mapper. moveQueueToLogging uses it with defaultStatus in Collectors.toMap.
     */
    private static Integer asKey(Integer i) {
        return i;
    }

    /**
     * Ignores its argument and returns UNKNOWN, so each queued id starts with an unknown logging
     * state.
     */
    private static LocationFix2.FixValidity defaultStatus(Integer i) {
        return LocationFix2.FixValidity.UNKNOWN;
    }

    /**
     * Runs on the background executor, so callers return before counts are recomputed. The steps
     * are: stop syncing if nothing is logging, rebuild the tag index, refresh the display panel,
     * copy the tag set sizes while holding the lock, and notify the listeners. It also sets the
     * global hasSelection flag.
     */
    private void publishCounts() {
        Executors2.getInstance().background().execute(new Runnable() {
            @Override
            public void run() {
                if (!isLogging()) stopSync();
                rebuildTagIndex();
                displayPanel.resetAndRefresh();
                Map<String, Integer> sizes = new HashMap<>();
                synchronized (idsByTag) {
                    for (String t : idsByTag.keySet()) sizes.put(t, idsByTag.get(t).size());
                }
                for (CountsListener l : listeners) l.onCountsChanged(sizes);

                FeatureFlags.getInstance().hasSelection = !selectedIds.isEmpty();
            }
        });
    }

    // Posts the command for the given ids in batches of 10
    private void sendBatchOperation(final String command, HashSet<Integer> ids) {
        // Splits the ids into chunks of ten, one request per chunk. For example, 23 ids go out as
        // chunks of 10, 10 and 3, in HashSet iteration order. Each chunk runs its own BatchRunner
        // holding a single PostTask.
        int batchSize = 10;
        List<Integer> allTrackables = new ArrayList<>(ids);

        for (int start = 0; start < allTrackables.size(); start += batchSize) {
            int end = Math.min(start + batchSize, allTrackables.size());
            List<Integer> subList = allTrackables.subList(start, end);
            Log.restricted("TrackableController", "postTrackableOperation >> " + TextUtils.join(",", subList));
            PostTask pt = new PostTask(command, "nao_trackable_ids", TextUtils.join(",", subList)) {
                @Override
                public boolean isSuccess(String msg) {
                    LogHelper.logInfo("TrackableController", "postTrackableOperation >> didSuccess: " + msg);
                    // A response counts as successful only when it is non-null and non-empty.
                    return msg != null && !msg.isEmpty();
                }
            };
            List<PostTask> tasks = new ArrayList<>();
            tasks.add(pt);
            new BatchRunner(new BatchCallback() {
                @Override
                public void onBatchComplete(int result, List results) {
                    // A positive result is logged as the command not being received. Only commands
                    // whose URL contains "start" also show the user a message with the chunk size.
                    if (result > 0) {
                        LogHelper.logInfo("TrackableController", "debug command not received by naocloud");
                        if (command.contains("start"))
                            host.showLongMessage("Issue starting record for " + subList.size() + " tags");
                    }
                }

                @Override
                public void onProgress(int total) {
                    LogHelper.logInfo("TrackableController", "debug command sent to naocloud");
                }

            }, tasks, false).execute();
        }


    }


    /**
     * Sends a stop for every logging id and then clears both logging collections locally. The
     * clear comes after the call because sendBatchOperation copies the ids into its own list.
     * publishCounts then stops syncing, since nothing is left logging.
     */
    public void stopLogging() {
        stopLoggingIds(loggingIds);
        loggingIds.clear();
        loggingStates.clear();
        publishCounts();
        listPanel.dismissPanel();
    }

    /**
     * Sends a stop for the queued ids and removes them from the logging set and states. queuedIds
     * itself is left unchanged. The panel is dismissed only when no logging ids remain.
     */
    public void cancelQueuedLogging() {
        stopQueued();
        loggingIds.removeAll(queuedIds);
        loggingStates.keySet().removeAll(queuedIds);
        publishCounts();
        if (loggingIds.isEmpty()) listPanel.dismissPanel();
    }


    public void clearComments() {
        comments.clear();
        listPanel.refreshPage();
    }

    public void removeSelectedByLabels(String query) {
        // Names must be separated by exactly ", ". For example, "T1, T2" gives two names, while
        // "T1,T2" is looked up as a single name. Each name's id is removed from the selection and
        // then sent a stop command.
        String[] parts = query.split(", ");
        ArrayList<Integer> selectedIds = new ArrayList<>();
        for (String name : parts) {
            selectedIds.add(getTrackableStore().findByName(name).getBuilding());
            this.selectedIds.remove(getTrackableStore().findByName(name).getBuilding());
        }
        stopLoggingIds(new HashSet<>(selectedIds));
        publishCounts();
    }

    public void deselectQueued() {
        getSelectedIds().removeAll(queuedIds);
        publishCounts();
    }

    /**
     * Writes -100 into each trackable's cached value, the same slot onBeaconMeasurements fills
     * with the RSSI of each measurement.
     */
    public void resetSignal() {
        for (LocationFix2 t : (getAllTrackables()))
            t.setCachedFloor(-100);
    }

    /**
     * Empty hook, called by clearQueue and by toggleQueued when the queue becomes empty.
     */
    public void onQueueCleared() {
    }


    /**
     * Two trackables match only when both are non-null and their getBuilding() values are equal. A
     * null on either side always gives false.
     */
    public Boolean isSameTrackable(LocationFix2 a, LocationFix2 b) {
        return (a != null && b != null) && a.getBuilding() == b.getBuilding();
    }

    public interface CountsListener {
        void onCountsChanged(Map<String, Integer> counts);
    }

    public void hideOverlay() {
        this.overlay.setTrackablesEnabled(false);
    }

    public void setResultHandler(CoverageServiceController resultHandler) {
        this.resultHandler = resultHandler;
    }


    public void enableUpdates() {
        // Runs on the main thread because it touches the list panel's edit mode. The null check
        // covers calls made before setListPanel, such as the one from the constructor.
        Executors2.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                enabled = true;
                if (listPanel != null) listPanel.setEditMode(enabled);
            }
        });
    }

    public void setDisplayPanel(TrackableControlPanel displayPanel) {
        this.displayPanel = displayPanel;
    }

    public void showOverlay() {
        this.overlay.setTrackablesEnabled(true);
    }

    public void setListPanel(TrackableListPresenter listPanel) {
        this.listPanel = listPanel;
    }

    public void submitLabel(String label) {
        // Empty labels are ignored. Otherwise the label becomes the list filter and the host UI is
        // refreshed.
        if (!label.isEmpty()) {
            listPanel.applyLabelFilter(label);
            host.refreshUi();
        }
    }

    public void setOverlay(TrackableOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Returns comments keyed by MAC. Comments whose id no longer resolves in the store are left
     * out.
     */
    public HashMap<String, String> getCommentsByName() {
        HashMap<String, String> it = new HashMap<>();
        for (Map.Entry<Integer, String> comment : comments.entrySet()) {
            LocationFix2 trackable = this.trackableStore.findByNumber(comment.getKey());
            if (trackable != null)
                it.put(trackable.getMac(), comment.getValue());
        }
        return it;
    }

    public void selectTrackable(LocationFix2 trackable) {
        // isNew is computed before the field is overwritten. Passing null, which
        // stopLoggingCurrent and handleLabelInput do, therefore always counts as new. The adapter,
        // search text and focus are reset only in Tracking mode while the secondary tab is hidden.
        boolean isNew = !isSameTrackable(trackable, selectedTrackable);
        selectedTrackable = trackable;
        displayPanel.resetAndRefresh();
        if (isNew && isTrackingMode() && !host.isSecondaryTabShown()) {
            displayPanel.updateAdapter();
            displayPanel.updateSearchText();
            displayPanel.clearSearchFocus();
        }
    }

    /**
     * Returns the live set, not a copy. Callers such as deselectQueued change the selection
     * through it.
     */
    public HashSet<Integer> getSelectedIds() {
        return selectedIds;
    }

    public void setFlagged(LocationFix2 trackable, boolean isFlagged) {
        if (isFlagged)
            flaggedIds.add(trackable.getBuilding());
        else flaggedIds.remove(trackable.getBuilding());
    }

    /**
     * Keeps the store's order and includes only trackables whose id is selected. Selected ids with
     * no matching trackable are silently left out.
     */
    public ArrayList<LocationFix2> getSelectedTrackables() {
        ArrayList<LocationFix2> selection = new ArrayList<>();
        for (LocationFix2 t : getAllTrackables()) {
            if (selectedIds.contains(t.getBuilding())) {
                selection.add(t);
            }
        }
        return selection;
    }

    /**
     * Each selection toggle schedules a full background count refresh.
     */
    public void setSelected(LocationFix2 trackable, boolean isSelected) {
        if (isSelected)
            selectedIds.add(trackable.getBuilding());
        else selectedIds.remove(trackable.getBuilding());
        publishCounts();
    }

    public List<LocationFix2> getAllTrackables() {
        return (getTrackableStore().getItems());
    }

    public String getLastSessionName() {
        return TextUtils.join(",", getSelectedNames());
    }

    public ArrayList<String> getSelectedNames() {
        ArrayList<String> selection = new ArrayList<>();
        for (LocationFix2 t : getAllTrackables()) {
            if (selectedIds.contains(t.getBuilding())) {
                selection.add(t.getLabel());
            }
        }
        return selection;
    }

    public boolean isPinned(int building) {
        return pinnedIds.contains(building);
    }

    /**
     * Replaces the pinned set with the current selection and clears every flag at the same time.
     */
    public void pinSelected() {
        pinnedIds.clear();
        flaggedIds.clear();
        pinnedIds.addAll(selectedIds);
        publishCounts();
    }

    public CoverageServiceController getResultHandler() {
        return resultHandler;
    }

    public Context getContext() {
        return context;
    }

    public void setOverlayEnabled(boolean isEnabled) {
        overlay.setSelectionLocked(isEnabled);
    }

    public TrackableControlPanel getDisplayPanel() {
        return displayPanel;
    }

    public void showMessage(String msg) {
        this.host.showNotice(msg);
    }

    public int getQueuedCount() {
        return queuedIds.size();
    }

    public void setPinned(LocationFix2 trackable, boolean isPinned) {
        if (isPinned)
            pinnedIds.add(trackable.getBuilding());
        else pinnedIds.remove(trackable.getBuilding());
    }

    public LocationFix2 getSelectedTrackable() {
        return selectedTrackable;
    }


    /**
     * A null trackable is ignored. Otherwise a one-id set is sent as a start command. Local
     * logging sets are not updated here.
     */
    public void startLoggingTrackable(LocationFix2 selectedTrackable) {
        if (selectedTrackable != null) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(selectedTrackable.getBuilding());
            startLoggingIds(ids);
        }
    }

    public String getComment(LocationFix2 trackable) {
        return comments.get(trackable.getBuilding());
    }

    /**
     * Sends the start command only. Callers that want the id tracked locally add it to loggingIds
     * and loggingStates themselves, as startLoggingCurrent does.
     */
    public void startLoggingIds(HashSet<Integer> ids) {
        if (!ids.isEmpty()) {
            sendBatchOperation(UrlHelper.startLoggingUrl(sessionMode), ids);
        }
    }

    public ItemRegistry getTrackableStore() {
        return trackableStore;
    }

    public void startLoggingQueued() {
        startLoggingIds(queuedIds);
    }


    public int getTrackableStoreCount() {
        // Returns 0 when the store has no item list yet.
        return getTrackableStore().getItems() == null ? 0 : getTrackableStore().getItems().size();
    }

    public void startSync() {
        syncScheduler.start();
    }

    public void stopLoggingTrackable(LocationFix2 trackable) {
        if (trackable != null) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(trackable.getBuilding());
            stopLoggingIds(ids);
        }
    }

    /**
     * Ids with no recorded state report UNKNOWN.
     */
    public LocationFix2.FixValidity getLoggingState(int id) {
        return loggingStates.containsKey(id) ? loggingStates.get(id) : LocationFix2.FixValidity.UNKNOWN;
    }

    public void stopLoggingIds(HashSet<Integer> ids) {
        // An empty set sends no request.
        if (!ids.isEmpty()) sendBatchOperation(UrlHelper.stopLoggingUrl(sessionMode), ids);
    }

    public HashSet<Integer> getLoggingIds() {
        return loggingIds;
    }

    public void stopQueued() {
        stopLoggingIds(this.queuedIds);
    }

    /**
     * Keeps the store's order. Logging ids with no matching trackable in the store are left out.
     */
    public ArrayList<LocationFix2> getLoggingTrackables() {
        ArrayList<LocationFix2> selection = new ArrayList<>();
        for (LocationFix2 t : getAllTrackables()) {
            if (loggingIds.contains(t.getBuilding())) {
                selection.add(t);
            }
        }
        return selection;
    }


    public void stopSync() {
        syncScheduler.stop();
    }

    public Boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public void clearQueue() {
        // Runs on the main thread so the queue is cleared, the list is refreshed and the hook is
        // called in order relative to UI work.
        Executors2.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                queuedIds.clear();
                refreshList();
                onQueueCleared();
            }
        });
    }

    public Boolean isLogging() {
        return !loggingIds.isEmpty();
    }

    public void unqueue(Integer integer) {
        queuedIds.remove(integer);
        refreshList();
    }

    @Override
    public void onDataReceived(Map chipsParsedValid) {
        ArrayList<LocationFix2> filtered = new ArrayList<>();
        for (int id : loggingIds) {
            LocationFix2 device = (LocationFix2) chipsParsedValid.get(id);
            if (device != null) {
                filtered.add(device);
                if (device.getValidity() == LocationFix2.FixValidity.FUTURE)
                    this.showMessage(device.getMac());
            }
        }
        this.trackableStore.mergeItems(filtered);
        this.resultHandler.onTrackablesParsed(new ArrayList<>(chipsParsedValid.values()));
        listPanel.onStreamP();
        publishCounts();
    }

    public boolean isSelected(int id) {
        return selectedIds.contains(id);
    }

    public void removeFromQueue(HashSet<Integer> integers) {
        queuedIds.removeAll(integers);
        refreshList();
    }

    @Override
    public void onZoneChanged(Geofence newZone) {
        // Applies the new zone's name as a label filter, but only while something is selected.
        if (!this.getSelectedTrackables().isEmpty())
            this.submitLabel(newZone.getName2());
    }

    public boolean isSyncing() {
        return syncScheduler.isConnected();
    }

    public boolean isQueued(int id) {
        return queuedIds.contains(id);
    }

    // Drops ids that no longer belong to a known trackable
    public void recomputeSets() {
        HashSet<Integer> logging = new HashSet<>();
        HashSet<Integer> selected = new HashSet<>();
        if (getAllTrackables() != null)
            for (LocationFix2 t : getAllTrackables()) {
                int id = t.getBuilding();
                if (loggingIds.contains(id)) logging.add(id);
                if (selectedIds.contains(id)) selected.add(id);
            }
        this.loggingIds = logging;
        this.selectedIds = selected;
        publishCounts();
    }

    public boolean hasQueued() {
        return getQueuedCount() > 0;
    }


    public void setLoggingState(int building, LocationFix2.FixValidity validity) {
        loggingStates.put(building, validity);
    }

    public Boolean isCurrentOrQueued(LocationFix2 trackable) {
        return isSameTrackable(getSelectedTrackable(), trackable) || queuedIds.contains(trackable.getBuilding());
    }

    public boolean isPinnedTrackable(LocationFix2 trackable) {
        return pinnedIds.contains(trackable.getBuilding());
    }

    public boolean isServiceReady() {
        return AppEnvironment.getInstance().isScanEnabled();
    }

    public boolean isFlagged(int building) {
        return flaggedIds.contains(building);
    }

    public boolean isLogged(int id) {
        return loggingIds.contains(id);
    }

    public Boolean isNonTrackingMode() {
        String s = AppEnvironment.getInstance().getMode();
        // Only these three exact mode strings count as non-tracking. A different value, including
        // "Tracking", gives false.
        return s.equals("Calibration") || s.equals("Demo") || s.equals("Evaluation");
    }

    public Boolean isTrackingMode() {
        return AppEnvironment.getInstance().getMode().equals("Tracking");
    }

    public void selectCurrent() {
        // Expects a current trackable. Counts are refreshed only when the id was not selected
        // already.
        if (!this.selectedIds.contains(selectedTrackable.getBuilding())) {
            selectedIds.add(selectedTrackable.getBuilding());
            publishCounts();
        }
    }

    public void onBeaconMeasurements(ArrayList<LoggerBeaconData> e) {
        // Works only while scanning is enabled, the batch is non-empty and the list has a range
        // filter. The work runs in the background, synchronized on the panel's trackable list.
        if (isServiceReady() && !e.isEmpty() && this.listPanel.hasRangeFilter()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (listPanel.getTrackables()) {
                        // The last measurement's timestamp is applied to every trackable in the
                        // batch.
                        long timestamp = e.get(e.size() - 1).getTimestamp();
                        ArrayList<LocationFix2> validTrackables = new ArrayList<>();
                        HashSet<Integer> allowedIds = listPanel.computeVisibleIds();
                        for (LoggerBeaconData m : e) {
                            try {
                                String mac = m.getMac();
                                LocationFix2 trackable = trackableStore.findByCode(mac);

                                if (trackable != null) {
                                    trackable.setCachedFloor(m.getRssi());
                                    trackable.setCachedTimestamp(timestamp);
                                    // A trackable is added only when three things hold: the panel
                                    // does not already hold its id, it was not already collected
                                    // in this batch, and it matches the panel's filters. When a
                                    // non-RSSI filter is active, it must also be in the panel's
                                    // visible id set.
                                    boolean newId = !listPanel.containsId(trackable.getBuilding()) && !validTrackables.contains(trackable) && listPanel.matchesCurrentFilters(trackable);
                                    boolean included;
                                    if (listPanel.hasNonRssiFilter()) {
                                        included = allowedIds.contains(trackable.getBuilding());
                                    } else included = true;
                                    if (newId && included) {
                                        validTrackables.add(trackable);
                                    }
                                }

                            } catch (Exception ex) {
                                // A failing measurement is logged and skipped, so the rest of the
                                // batch is still processed.
                                Log.restricted("TrackableController", "onBleMeasurement >> error for: " +  m.getTelemetry());
                                ex.printStackTrace();
                            }
                        }
                        if (!validTrackables.isEmpty()) {
                            listPanel.addTrackables(validTrackables);
                        }

                    }
                }
            };
            Executors2.getInstance().background().execute(runnable);
        }
    }

    public void startLoggingAll() {
        // Replaces the logging set with every trackable in the store, each marked UNKNOWN, then
        // sends start commands and begins syncing. With an empty store it only dismisses the
        // panel. Counts are published in both cases.
        loggingIds.clear();
        loggingStates.clear();
        if (!getAllTrackables().isEmpty()) {
            for (LocationFix2 t : getAllTrackables()) {
                loggingIds.add(t.getBuilding());
                loggingStates.put(t.getBuilding(), LocationFix2.FixValidity.UNKNOWN);
            }
            listPanel.onClearClicked();
            startLoggingIds(loggingIds);
            startSync();
        } else listPanel.dismissPanel();
        publishCounts();
    }

    public void deselectCurrent() {
        if (selectedIds.contains(selectedTrackable.getBuilding())) {
            getSelectedIds().remove(getSelectedTrackable().getBuilding());
            publishCounts();
        }
    }

    public void addListener(CountsListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops syncing and hides the overlay before stopping logging and clearing the selection, so
     * no new data is merged during teardown.
     */
    public void shutdown() {
        syncScheduler.stop();
        hideOverlay();
        stopLogging();
        clearSelection();
    }

    public void queue(Integer integer) {
        queuedIds.add(integer);
        refreshList();
    }

    public void stopLoggingCurrent() {
        // The stop is sent before selectTrackable(null) clears the current trackable, because
        // every step before that reads its getBuilding() value. The panel is dismissed once
        // nothing remains logging.
        stopLoggingTrackable(this.selectedTrackable);
        loggingIds.remove(selectedTrackable.getBuilding());
        loggingStates.remove(selectedTrackable.getBuilding());
        selectTrackable(null);
        publishCounts();
        if (loggingIds.isEmpty()) listPanel.dismissPanel();
    }

    public void startLoggingCurrent() {
        // The id is marked logging locally with an UNKNOWN state before the start command is sent.
        // Incoming data for it is then merged as soon as syncing begins.
        loggingIds.add(selectedTrackable.getBuilding());
        loggingStates.put(selectedTrackable.getBuilding(), LocationFix2.FixValidity.UNKNOWN);
        startLoggingTrackable(selectedTrackable);
        startSync();
        publishCounts();
        listPanel.onClearClicked();
    }

    public void handleLabelInput(String input) {
        // Tries the interpretations in order. Input containing "-" is a label range. An exact
        // store name comes next, then a code converted with Ids.toMac. Anything else shows a "not
        // found" toast. Any exception is logged and swallowed.
        try {
            Log.alwaysWarn(getClass().getSimpleName(), "[DBG] onLabelValidation >> " + input);
            if (input.contains("-")) {
                this.listPanel.selectLabelRange(input);
                selectTrackable(null);
                host.selectTrackablesTab();
            } else if (getTrackableStore().getNames().contains(input)) {
                selectByName(input);
            } else if (getTrackableStore().findByCode(Ids.toMac(input)) != null) {
                selectTrackable2(getTrackableStore().findByCode(Ids.toMac(input)));
            } else
                ToastHelper.show(getContext(), "No devices found! for " + input, Toast.LENGTH_LONG);
        } catch (Exception e1) {
            Log.alwaysError(getClass().getSimpleName(), "onLabelValidation >> issue parsing label");
        }
    }

    public void queueAll(HashSet<Integer> integers) {
        queuedIds.addAll(integers);
        refreshList();
    }

    public void selectByName(String name) {
        selectTrackable2(getTrackableStore().findByName(name));
    }

    public void moveQueueToLogging() {
        // activeSet is the queue itself, not a copy, and the queue is not cleared here. Because a
        // set holds no duplicate ids, toMap cannot hit a duplicate key. Each queued id becomes
        // logging with state UNKNOWN before start commands go out.
        HashSet<Integer> activeSet = queuedIds;
        loggingIds.addAll(activeSet);
        loggingStates.putAll(activeSet.stream().collect(Collectors.toMap(TrackableController:: asKey, TrackableController:: defaultStatus)));
        startLoggingQueued();
        startSync();
        publishCounts();
        listPanel.onClearClicked();
    }


    public void toggleQueued(int id) {
        // Flips queue membership. An empty queue then triggers the onQueueCleared hook, and a
        // non-empty one re-enables edit mode.
        if (this.isQueued(id)) unqueue(id);
        else queue(id);
        if (queuedIds.isEmpty()) onQueueCleared();
        else enableUpdates();
        refreshList();
    }

    public void setComment(int id, String msg) {
        // Replaces any earlier comment for the same id.
        comments.put(id, msg);
        host.showLongMessage("Comment saved for trackable id " + id);

    }

    public void beginLogging() {
        // Sends the start command and a waiting message without adding the id to loggingIds or
        // loggingStates.
        startLoggingTrackable(selectedTrackable);
        publishCounts();
        displayPanel.forwardSearch("Start logging command has been sent for trackable " + selectedTrackable.getMac() + "\nPlease wait a few seconds...");
    }

    public void selectLogged() {
        selectedIds.clear();
        for (LocationFix2 t : getLoggingTrackables())
            selectedIds.add(t.getBuilding());
        publishCounts();
    }

    public void selectTrackable2(LocationFix2 trackable) {
        // A null trackable only produces a "does not exist" message. Otherwise it becomes current
        // and is centred on the map when it has a latitude. If it is not logging, the record
        // dialog is offered.
        if (trackable != null) {
            selectTrackable(trackable);
            if (trackable.hasLatitude())
                overlay.selectTrackable(trackable);
            else
                displayPanel.forwardSearch("Location of trackable " + trackable.getMac() + " is not available");
            if (!this.isLogged(trackable.getBuilding())) {
                displayPanel.showRecordDialog();
            }
        } else
            displayPanel.forwardSearch("trackable does not exist!");
    }

    public void selectQueued() {
        // Adds the queued ids to the selection without clearing the existing selection.
        selectedIds.addAll(queuedIds);
        publishCounts();
    }

    public void selectByCode(String pid) {
        LocationFix2 device = getTrackableStore().findBySerial(pid);
        selectTrackable2(device);
    }

    // Lists trackables of the selection whose fix is neither VALID nor FUTURE
    public void reportInvalidSelection(boolean isStatus) {
        // Builds a comma-separated list of MACs for selected ids whose fix is neither VALID nor
        // FUTURE. For example, fixes VALID, UNKNOWN (MAC A) and FUTURE give "A". Ids missing from
        // the store are skipped.
        StringBuilder sb = new StringBuilder();
        for (int id : selectedIds) {
            LocationFix2 device = this.getTrackableStore().findByNumber(id);
            if (device != null && device.getValidity() != LocationFix2.FixValidity.VALID && device.getValidity() != LocationFix2.FixValidity.FUTURE) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(device.getMac());
            }
        }
        // Status text is always shown when isStatus is set. Otherwise the info message appears
        // only in non-tracking modes, and in Tracking mode nothing is shown.
        if (isStatus) host.showStatusText(sb.toString());
        else if (isNonTrackingMode()) host.showInfo(sb.toString());
    }


    public void clearSelection() {
        selectedIds.clear();
        // The tag index is cleared directly, under its lock, so the tags are empty at once instead
        // of waiting for the background rebuild.
        synchronized (idsByTag) {
            idsByTag.clear();
        }
        publishCounts();
    }

    // The trackables panel's names for the jobs above.
    public void selectByScan(String code) {
        handleLabelInput(code);
    }

    public void initializeLogging() {
        startLoggingAll();
    }

    public void startRecording() {
        startLoggingCurrent();
    }

    public void finalizeLogging() {
        stopLogging();
    }

    public int getTrackableCount() {
        return getTrackableStoreCount();
    }
}
