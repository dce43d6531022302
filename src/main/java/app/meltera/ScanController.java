/*
 * Tracks per-box scanning progress for a site: beacon batches from onScanResults are handled on
 * the worker executor, matched to devices and boxes through siteRepo, and turned into per-box
 * counts in boxTotals, boxResults and boxActivations, keyed by each box's getLastSeenTime() value.
 * Boxes form trees in which scanning boxes list child ids and connected boxes are leaves whose
 * counts are summed into their parents. loadSite must run first, since it sets siteRepo and fills
 * the maps, and setView must run before any call that updates the view. Idle boxes are refreshed
 * when TimeoutScheduler reports them expired, and view updates are posted to the main executor.
 */
package app.meltera;

import android.net.wifi.ScanResult;
import android.util.Pair;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.LoggerBeaconData;

import app.auth.AppEnvironment;
import app.auth.MainController.MainView2;
import app.beacon.Device;
import app.beacon.QcController;
import app.beacon.QcController.DeviceRole;
import app.beacon.QcController.SamplingState;
import app.beacon.SiteBase;
import app.beacon.ui.TagBoxAdapter;
import app.concurrent.Executors2;
import app.json.ScanHelper.ScanCallback2;
import app.selection.ProgressListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ScanController implements TimeoutScheduler.ExpiryListener {

    /**
     * Single shared instance; all state below lives as long as the process and is reached through
     * getInstance().
     */
    private final static ScanController instance = new ScanController();
    /**
     * True between setActive(true) and setActive(false); decides whether beacon batches update
     * counts or only report newly seen boxes.
     */
    private boolean sampling = false;

    /**
     * Counters summed over the connected leaves of a box tree by accumulateBoxTotals or
     * accumulateValidated; callers create a fresh instance per root so sums never carry over.
     */
    public static class BoxData {
        int total=0, errors=0, validated=0, activated=0;
        @Override
        public String toString() {
            return "boxData(" + total + "), boxValidatedData(" +  validated + ")), boxErrorData(" +  errors + ")), boxActivatedData(" +  activated + ")";
        }
    }

    /**
     * Walks a box tree depth first: a scanning box recurses into each child id from getDevices(),
     * and a connected box adds its whitelist size to total and its getMinRssi(), getSlotCount()
     * and getDeviceCount() values to validated, errors and activated, also storing them as its own
     * map entries. A box that is neither adds nothing. For leaves with 4 and 6 whitelisted devices
     * the root sums to total 10 while each leaf keeps its own 4 or 6.
     */
    private void accumulateBoxTotals(QcController box, BoxData boxData) {
        if (box.isScanning()) {
            for (Long id : (List<Long>) box.getDevices()) {
                accumulateBoxTotals(siteRepo.getController(id), boxData);
            }
        } else if (box.isConnected()) {
            boxData.total += box.getWhitelist().size();
            boxData.validated += box.getMinRssi();
            boxData.errors += box.getSlotCount();
            boxData.activated += box.getDeviceCount();
            boxTotals.put(box.getLastSeenTime(), box.getWhitelist().size());
            boxResults.put(box.getLastSeenTime(), new Pair<>(box.getMinRssi(), box.getSlotCount()));
            boxActivations.put(box.getLastSeenTime(), box.getDeviceCount());
        }
    }

    private SiteBase siteRepo;
    private TagBoxAdapter view;

    // sampling state and device role of the single selected box
    private Pair modePair;

    /**
     * Whitelisted device count per box; the denominator of every progress figure, so a missing or
     * zero entry makes those figures fall back to 0.
     */
    private final HashMap<Long, Integer> boxTotals = new HashMap<>();
    /**
     * Per box, first is the valid count and second the error count; also the lock object in
     * updateBoxesInternal.
     */
    private final HashMap<Long, Pair<Integer, Integer>> boxResults = new HashMap<>();
    /**
     * Activation count per box, compared with boxTotals when advanced mode is off.
     */
    private final HashMap<Long, Integer> boxActivations = new HashMap<>();
    /**
     * Maps a device id to its parent box id for activateDevice; nothing here writes to it, callers
     * fill it through getBoxIdMap().
     */
    private final HashMap<Integer, Integer> boxIdByIndex = new HashMap<>();

    /**
     * Box ids, both start-time and last-seen values, heard at least once; a successful add marks a
     * box as newly seen.
     */
    private final Set seenLocations = new HashSet<>();
    /**
     * Calls back onExpired when a box goes without a touch for the timeout.
     */
    private final TimeoutScheduler timeoutScheduler = new TimeoutScheduler(this);

    /**
     * MACs of devices tagged in the current session, added by handleTagScanResult and cleared when
     * sampling stops.
     */
    private final Set tagMacs = new HashSet<>();
    /**
     * Boxes with an unfinished leaf, rebuilt by loadSite and pushed to the view.
     */
    public static final Set pendingBoxIds = new HashSet<>();
    /**
     * Disabled boxes already found complete when the site was loaded.
     */
    public static final Set completedBoxIds = new HashSet<>();

    private long startTime = 0;
    private long elapsedTime = 0;

    /**
     * Latest Wi-Fi SSIDs from the listener-role scan callback, passed to checkSsidSeen for each
     * measurement.
     */
    private List ssids = new ArrayList();

    public static final ScanController getInstance() {
        return instance;
    }

    /**
     * Processes one batch of beacon readings and ends with a single view update rather than one
     * per beacon. Outside a session it only reports boxes whose start-time id was seen for the
     * first time; inside a session it updates device state on the selected boxes and restarts
     * their idle timers. An exception on one beacon is swallowed so the rest of the batch still
     * runs.
     */
    private void handleBleMeasurements(ArrayList<LoggerBeaconData> mList) {
        Set selectedUpdates = new HashSet<>();
        Set activeMacs = new HashSet<>();
        boolean hasTrackedChanges = false;

        for (LoggerBeaconData beacon : mList) {
            try {

                Device device = siteRepo.findDeviceByName(beacon.getMac());
                Log.restricted(getClass().getSimpleName(), "[QC][SAMP] onBleMeasurement >> mac: " + beacon.getMac());

                if (device == null) continue;
                QcController box = siteRepo.getController(device.getBoxId());

                if (box == null) continue;
                // Both adds run for every known box, so hasTrackedChanges becomes true as soon as
                // either id of any box is new.
                boolean isSeenStart = seenLocations.add(box.getStartTime());
                hasTrackedChanges = seenLocations.add(box.getLastSeenTime()) || hasTrackedChanges || isSeenStart;

                if (!sampling) {
                    if (isSeenStart) {
                        selectedUpdates.add(box);
                    }
                    continue;
                }

                Log.restricted(getClass().getSimpleName(), "[QC][SAMP] onBleMeasurement >> box(" + box.getDeviceName() + "), device(" + device.getId() + ")");

                // In sampling mode only tagged devices pass; otherwise untagged devices go on to
                // the selection check below.
                if (isInSamplingMode() && !tagMacs.contains(device.getMac())) {
                    continue;
                }

                Log.restricted(getClass().getSimpleName(), "[QC][SAMP] onBleMeasurement >> sampling box(" + box.getDeviceName() + "), device(" + device.getId() + ")");

                boolean isSeenInTagMacs = tagMacs.contains(device.getMac());
                // An untagged device counts only if its box is selected, or if the box is disabled
                // and its start-time id is selected; the empty branch lets that second case
                // through.
                if (!isSeenInTagMacs && !ProgressListAdapter.getSelectedIds().contains(box.getLastSeenTime())) {
                    if (!box.isEnabled() && ProgressListAdapter.getSelectedIds().contains(box.getStartTime())) {
                    } else {
                        continue;
                    }
                }

                box.checkDeviceUpdate(device, beacon);
                box.checkSsidSeen(device, ssids);
                // Only devices the box still tracks after the update feed the view refresh and the
                // idle timer.
                if (!box.isTracked(device)) continue;
                selectedUpdates.add(box);
                activeMacs.add(device.getMac());

                // Tagged devices do not keep a box's idle timer alive.
                if (tagMacs.contains(device.getMac())) {
                    continue;
                }

                // Starts or restarts this box's idle timer; onExpired fires if no further untagged
                // reading arrives in time.
                this.timeoutScheduler.touch(box.getLastSeenTime());
            } catch (Exception e) {
            }
        }

        if (!this.sampling) {
            // parentsOnly=true only pushes box ids to the view, without resetting boxes or
            // recomputing counts.
            if (hasTrackedChanges && !selectedUpdates.isEmpty()) {
                this.updateBoxesInternal(new ArrayList<>(selectedUpdates), null, true, true);
            }

        } else {
            if (!selectedUpdates.isEmpty()) {
                this.updateBoxes(new ArrayList<>(selectedUpdates), new ArrayList<>(activeMacs), true);
            }

        }
    }

    /**
     * Runs on the main executor after loadSite and passes no MAC list.
     */
    private void pushPendingBoxes() {
        view.updateTags(new ArrayList<>(pendingBoxIds), null);
    }

    private void pushBoxes(ArrayList boxes, List macList) {
        view.updateTags(boxes, macList);
    }

    private void persistSelection(Set selectedIds) {
        siteRepo.removeDevices(selectedIds);
    }

    private void updateBoxes(List boxList, List macList, boolean updateUI) {
        updateBoxesInternal(boxList, macList, updateUI, false);
    }

    /**
     * Recomputes counts for the given boxes and optionally pushes their ids to the view. Connected
     * boxes are reset and their own counts stored first, then each known parent is re-summed from
     * those stored leaf entries by accumulateValidated, so the two loops must run in this order.
     * With parentsOnly only ids are collected. A null boxList still posts an empty id list when
     * isRefreshLocationsMode is set.
     */
    private void updateBoxesInternal(List boxList, List macList, boolean isRefreshLocationsMode, boolean parentsOnly) {
        // Calls from the worker executor, the TimeoutScheduler thread and activateDevice all pass
        // through here, so this lock keeps their recomputations from interleaving.
        synchronized (boxResults) {
            ArrayList locationIds = new ArrayList();
            if (boxList != null) {
                Set parentIds = new HashSet();

                for (QcController sb : (List<QcController>) boxList) {
                    locationIds.add(sb.getLastSeenTime());
                    if (sb.isConnected()) {
                        parentIds.add(sb.getStartTime());
                        if (parentsOnly) continue;
                        sb.reset();
                        boxResults.put(sb.getLastSeenTime(), new Pair<>(sb.getMinRssi(), sb.getSlotCount()));
                        boxActivations.put(sb.getLastSeenTime(), sb.getDeviceCount());
                    }
                }

                // Parent ids join the list so parent rows are redrawn too; a parent reached
                // through several children is added once, since parentIds is a set.
                locationIds.addAll(parentIds);

                for (QcController parent : (List<QcController>) siteRepo.filterKnown(new ArrayList<>(parentIds))) {
                    if (parentsOnly) continue;
                    BoxData boxData = new BoxData();
                    accumulateValidated(parent, boxData);
                    Log.alwaysError(getClass().getSimpleName(), "[QC] updateBoxList >> boxData: " + boxData);

                    this.boxResults.put(parent.getLastSeenTime(), new Pair<>(boxData.validated, boxData.errors));
                    this.boxActivations.put(parent.getLastSeenTime(), boxData.activated);
                }
            }
            if (isRefreshLocationsMode) {
                // View updates run on the main executor, so the finished id list is handed over in
                // a lambda.
                Executors2.getInstance().getMainExecutor().execute(() -> this.pushBoxes(locationIds, macList));
            }
        }
    }

    /**
     * Like accumulateBoxTotals but sums the counts already stored for each connected leaf instead
     * of reading the box; every such leaf needs entries in boxResults and boxActivations, or
     * unboxing null throws out to the caller.
     */
    private void accumulateValidated(QcController box, BoxData boxData) {
        if (box.isScanning()) {
            for (Long id : (List<Long>) box.getDevices()) {
                accumulateValidated(siteRepo.getController(id), boxData);
            }
        } else if (box.isConnected()) {
            boxData.validated += this.boxResults.get(box.getLastSeenTime()).first;
            boxData.errors += this.boxResults.get(box.getLastSeenTime()).second;
            boxData.activated += this.boxActivations.get(box.getLastSeenTime());
        }
    }

    /**
     * Looks for the first connected leaf under group that is not complete, and outside advanced
     * mode also whose id, narrowed to int, is among siteRepo's controllers. On finding one it adds
     * the root sb's id to pendingBoxIds and returns true, which stops the search in every
     * enclosing call; a tree with no such leaf adds nothing and returns false.
     */
    private boolean collectPendingBox(QcController group, QcController sb) {

        if (group.isScanning()) {
            if (group.isScanning()) {
                for (Long id : (List<Long>) group.getDevices()) {
                    if (collectPendingBox(siteRepo.getController(id), sb)) {
                        return true;
                    }
                }
            }
        } else if (group.isConnected()) {

            boolean belongsToBoxGroup;
            if (AppEnvironment.getInstance().isAdvancedMode()) {
                belongsToBoxGroup = !isBoxCompleted(group.getLastSeenTime());
            } else {
                belongsToBoxGroup =
                    !isBoxCompleted(group.getLastSeenTime()) && containsAnyDevice(Arrays.asList(
                        (int) group.getLastSeenTime()));
            }
            if (belongsToBoxGroup) {
                pendingBoxIds.add(sb.getLastSeenTime());
                return true;
            }
        }
        return false;
    }

    /**
     * Clears each selected box when a session ends, but only while isInSamplingMode() holds.
     */
    private void refreshBoxes() {
        if (!this.isInSamplingMode()) return;
        for (QcController sb : (List<QcController>) this.findBoxes(new ArrayList<>(ProgressListAdapter.getSelectedIds()))) {
            sb.clearAll();
        }
    }

    /**
     * Device labels (MAC without colons, as QCCaptureView reads them) of every whitelisted device
     * in all connected leaves below id.
     */
    private Collection collectDeviceIds(Long id) {
        Collection deviceIds = new ArrayList<>();
        QcController box = this.getBox(id);
        // Recurses through scanning boxes as accumulateBoxTotals does; a box that is neither
        // scanning nor connected yields an empty collection.
        if (box.isScanning()) {
            for (long deviceId : (List<Long>) box.getDevices()) {
                deviceIds.addAll(this.collectDeviceIds(deviceId));
            }
        } else if (box.isConnected()) {
            for (Device device : box.getWhitelist()) {
                deviceIds.add(device.getMacAddress().replace(":", ""));
            }
        }
        return deviceIds;
    }

    /**
     * Integer arithmetic runs before the float return: 3 valid of 8 gives 3*100/8 = 37, returned
     * as 37.0. A missing entry or a zero total throws, is logged and gives 0.
     */
    public float getValidProgress(long id) {
        try {
            return this.boxResults.get(id).first * 100 / this.boxTotals.get(id);
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getValidProgress >> " + e.getMessage());
            return 0.0f;
        }
    }

    /**
     * Returns 0 when the box has no stored result.
     */
    public int getValidCount(long id) {
        try {
            return this.boxResults.get(id).first;
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getValidProgress >> " + e.getMessage());
            return 0;
        }
    }

    /**
     * Adds the devices behind scanned MACs to those already tagged and shows the combined list on
     * the panel. Each known MAC maps to a Pair whose second is the box id and first the device id
     * inside that box; a device is appended only when its MAC is new to tagMacs, so repeated scans
     * do not list it twice.
     */
    public void handleTagScanResult(ArrayList mList) {
        ArrayList devices = new ArrayList(siteRepo.filterDevices(new ArrayList<>(tagMacs)));

        for (Object mac : mList) {
            if (siteRepo.getDeviceMap().containsKey((String) mac)) {
                Device device = this.getBox((Long) ((Pair) siteRepo.getDeviceMap().get((String) mac)).second)
                    .findDevice((Long) ((Pair) siteRepo.getDeviceMap().get((String) mac)).first);
                if (device != null && tagMacs.add(device.getMac())) {
                    devices.add(device);
                }
            }
        }

        Log.alwaysWarn(getClass().getSimpleName(), "[QC] handleTagScanResult: " + tagMacs);
        this.view.getPanel().setItems(devices);
        this.view.getPanel().refresh();
    }

    /**
     * Returns true at the first id found in siteRepo.getAllControllers(); an empty list gives
     * false.
     */
    public boolean containsAnyDevice(List ids) {
        for (int id : (List<Integer>) ids) {
            if (!siteRepo.getAllControllers().contains(id)) continue;
            return true;
        }
        return false;
    }

    /**
     * In advanced mode a box is complete when valid plus error counts equal its whitelist total,
     * e.g. 6 valid and 2 errors of 8; otherwise activations must equal the total. A box with no
     * boxTotals entry throws while unboxing, is logged and reported as not complete.
     */
    public boolean isBoxCompleted(long id) {
        boolean ok = false;
        try {
            if (AppEnvironment.getInstance().isAdvancedMode()) {
                int sum = this.getErrorCount(id) + this.getValidCount(id);
                ok = sum == this.boxTotals.get(id);
            } else {
                ok = this.getActivationCount(id) == this.boxTotals.get(id);
            }
        } catch (Exception e) {
            Log.alwaysWarn(this.getClass().getSimpleName(), "[QC] isBoxCompleted >> issue for box: " + id + " -> " + this.boxTotals.containsKey(id));
        }
        return ok;
    }

    public boolean isBoxSeen(long id) {
        return this.seenLocations.contains(id);
    }

    /**
     * False outside advanced mode or when no selection has set modePair.
     */
    public boolean isInSamplingMode() {
        if (!AppEnvironment.getInstance().isAdvancedMode()) {
            return false;
        }
        if (this.modePair == null) {
            return false;
        }
        return SamplingState.isSamplingState((SamplingState) this.modePair.first);
    }

    public boolean isActive() {
        return this.sampling;
    }

    /**
     * Ignored outside advanced mode; the batch is handled off the calling thread on the worker
     * executor.
     */
    public void onScanResults(ArrayList mList) {
        if (!AppEnvironment.getInstance().isAdvancedMode()) {
            return;
        }
        Executors2.getInstance().getWorkerExecutor().execute(() -> this.handleBleMeasurements(mList));
    }

    /**
     * A completed box can be unselected but never newly selected. With exactly one box selected
     * its sampling state and role become the mode; with none the mode is cleared; with two or more
     * the earlier mode is kept and the view is not told of the change.
     */
    public void toggleBoxSelection(long id) {
        if (ProgressListAdapter.getSelectedIds().contains(id)) {
            ProgressListAdapter.getSelectedIds().remove(id);
        } else if (!this.isBoxCompleted(id)) {
            ProgressListAdapter.getSelectedIds().add(id);
        }
        if (ProgressListAdapter.getSelectedIds().size() == 1) {
            QcController activeBox = this.getBox(ProgressListAdapter.getSelectedIds().iterator().next());
            modePair = new Pair<>(SamplingState.stateOf(activeBox), DeviceRole.roleOf(activeBox));
        } else if (ProgressListAdapter.getSelectedIds().isEmpty()) {
            modePair = null;
        } else {
            return;
        }
        this.view.updateSelection();
    }

    public void stop() {
        this.setActive(false);
    }

    /**
     * Call with true first; a stop without a start measures from time 0.
     */
    public void markTime(boolean start) {
        long now = System.currentTimeMillis();
        if (start) {
            this.startTime = now;
        } else {
            this.elapsedTime = now - this.startTime;
        }
    }

    public void cancelTimeouts() {
        if (this.timeoutScheduler != null) {
            this.timeoutScheduler.cancelAll();
        }
    }

    /**
     * boxIdByIndex must already hold deviceId. Marks the device processed, resets the parent when
     * updateDeviceFlag returns true, then recomputes the parent's counts and pushes it with the
     * device's MAC to the view.
     */
    public void activateDevice(int deviceId) {
        QcController parent = this.siteRepo.getController((Integer) boxIdByIndex.get(deviceId));
        Device device = parent.findDevice(deviceId);
        device.setProcessed(true);
        if (parent.updateDeviceFlag(device, true)) {
            parent.reset();
        }
        this.updateBoxes(Arrays.asList(parent), Arrays.asList(device.getMac()), true);
    }

    /**
     * Passes the site's active devices back to its own updateDevices.
     */
    public void refreshSite() {
        SiteBase site = this.siteRepo;
        site.updateDevices(site.getActiveDevices());
    }

    /** Before a sync: the boxes with active tags send their saved status. */
    public void reportTagBoxStatus() {
        refreshSite();
    }

    public void setView(TagBoxAdapter mainPage) {
        this.view = mainPage;
    }

    /**
     * Binds a new site and rebuilds derived state. Totals for each enabled inactive box are stored
     * before the completeness checks below, which read them. Enabled boxes with an unfinished leaf
     * become pending, and disabled boxes already complete are recorded as completed. Known pending
     * boxes are appended to the site's device list, which getBoxes and getMainProgress read, and
     * the pending list is pushed on the main executor.
     */
    public void loadSite(SiteBase site) {
        this.siteRepo = site;

        // Static sets and the shared selection are emptied so nothing from an earlier site stays
        // selected or pending.
        pendingBoxIds.clear();
        completedBoxIds.clear();
        ProgressListAdapter.getSelectedIds().clear();
        ProgressListAdapter.getSelectedList().clear();

        for (QcController box : (List<QcController>) site.getInactiveDevices()) {
            if (box.isEnabled()) {
                BoxData boxData = new BoxData();
                accumulateBoxTotals(box, boxData);
                boxTotals.put(box.getLastSeenTime(), boxData.total);
                boxResults.put(box.getLastSeenTime(), new Pair<>(boxData.validated, boxData.errors));
                boxActivations.put(box.getLastSeenTime(), boxData.activated);
            }
        }

        refreshSite();

        for (QcController box : (List<QcController>) site.getInactiveDevices()) {
            if (box.isEnabled()) {
                collectPendingBox(box, box);
            } else if (isBoxCompleted(box.getLastSeenTime())) {
                completedBoxIds.add(box.getLastSeenTime());
            }
        }

        site.getDeviceList().addAll(site.filterKnown(new ArrayList<>(this.pendingBoxIds)));
        Executors2.getInstance().getMainExecutor().execute(() -> this.pushPendingBoxes());
    }

    /**
     * Runs on the TimeoutScheduler thread once a box gets no readings for the timeout; it
     * recomputes all inactive boxes and passes the devices at that location as the MAC list.
     */
    @Override
    public void onExpired(long idleLocationId) {
        ArrayList activeIds = this.siteRepo.getDevicesAt(idleLocationId);
        this.updateBoxes(new ArrayList<>(this.siteRepo.getInactiveDevices()), activeIds, true);
    }

    /**
     * Starting needs modePair set, so a box must first be selected through toggleBoxSelection; the
     * mode's role decides between a Wi-Fi scan callback and showWifiOff. Stopping clears tags and
     * panel selection, cancels all idle timers, hands the selected ids to removeDevices and
     * reports each selected box that is now complete through onTimestamp; the selected ids
     * themselves stay selected.
     */
    public void setActive(boolean active) {
        this.sampling = active;
        if (!active) {
            ((MainView2) this.view.getView()).showHome();
            refreshBoxes();
            tagMacs.clear();
            ProgressListAdapter.getSelectedList().clear();
            this.view.getPanel().clearSelection();
            this.view.onBatch(this.getBoxes(false));
            this.timeoutScheduler.cancelAll();
            persistSelection(ProgressListAdapter.getSelectedIds());

            // An exception on one id is swallowed so the remaining ids are still checked.
            HashSet completedSet = new HashSet();
            for (Object completedId : ProgressListAdapter.getSelectedIds()) {
                try {
                    if (this.isBoxCompleted((Long) completedId)) {
                        completedSet.add(completedId);
                    }
                } catch (Exception e) {
                }
            }

            for (Object id : completedSet) {
                view.onTimestamp((Long) id);
            }
        } else {
            if (this.isInSamplingMode()) {
                ((MainView2) this.view.getView()).clearState();
            }

            ArrayList selectedBoxes = new ArrayList();
            for (long boxId : ProgressListAdapter.getSelectedIds()) {
                selectedBoxes.add(this.siteRepo.getController(boxId));
            }
            this.view.onBatch(selectedBoxes);
            // Only the LISTENER role collects SSIDs; every other role gets the Wi-Fi-off screen.
            if (!((DeviceRole) modePair.second)
                .equals(DeviceRole.LISTENER)) {
                ((MainView2) this.view.getView()).showWifiOff();
            } else {
                ((MainView2) this.view.getView()).showResult(new ScanCallback2() {

                    @Override
                    public void onResults(List<ScanResult> results, boolean isRefresh) {
                        // Each scan replaces the previous list rather than adding to it.
                        ssids.clear();
                        for (ScanResult result : results) {
                            ssids.add(result.getWifiSsid().toString());
                        }
                    }

                    @Override
                    public void onFailure() {}
                });
            }
            this.view.startPanelSession();
        }
    }

    public List findBoxes(List ids) {
        return this.siteRepo.filterKnown(ids);
    }

    public QcController getBox(long id) {
        return this.siteRepo.getController(id);
    }

    /**
     * Returns the first box in the chosen list whose name equals name, compared null-safely, or
     * null when none matches.
     */
    public QcController findBoxByName(String name, boolean activeSite) {
        if (activeSite) {
            for (QcController sb : (List<QcController>) this.siteRepo.getActiveDevices()) {
                if (!Objects.equals(sb.getDeviceName(), name)) continue;
                return sb;
            }
        } else {
            for (QcController sb : (List<QcController>) this.siteRepo.getInactiveDevices()) {
                if (!Objects.equals(sb.getDeviceName(), name)) continue;
                return sb;
            }
        }
        return null;
    }

    public int getActivationCount(long id) {
        try {
            return this.boxActivations.get(id);
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getErrorProgress >> for id: " + id + " -> " + e.getMessage());
            return 0;
        }
    }

    /**
     * Float division keeps fractions: 3 of 8 gives 37.5, unlike getValidProgress.
     */
    public float getActivationProgress(long id) {
        try {
            return (float) this.boxActivations.get(id) * 100.0f / (float) this.boxTotals.get(id);
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getActivationProgress >> " + e.getMessage());
            return 0.0f;
        }
    }

    /** Counts how many boxes in {@code boxIds} are completed. */
    public int countCompleted(Set boxIds) {
        int count = 0;
        for (long id : (Set<Long>) boxIds) {
            if (isBoxCompleted(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums counts across multiple boxes:
     * [valid, errors, total] when totalMode == false, or [activations, 0, total].
     */
    public List aggregateCounts(Set deviceIds, boolean totalMode) {
        int primary = 0;
        int errors = 0;
        int total = 0;
        for (long id : (Set<Long>) deviceIds) {
            try {
                if (totalMode) {
                    primary += getActivationCount(id);
                } else {
                    primary += getValidCount(id);
                    errors += getErrorCount(id);
                }
                // Added last, so a box without a total still adds its other counts; getValidCount,
                // getErrorCount and getActivationCount return 0 instead of throwing.
                total += boxTotals.get(id);
            } catch (Exception ignored) {
            }
        }
        return Arrays.asList(primary, errors, total);
    }

    /**
     * Same integer rounding as getValidProgress, applied to the error count.
     */
    public float getErrorProgress(long id) {
        try {
            return this.boxResults.get(id).second * 100 / this.boxTotals.get(id);
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getErrorProgress >>for id: " + id + " -> " + e.getMessage());
            return 0.0f;
        }
    }

    public int getErrorCount(long id) {
        try {
            return this.boxResults.get(id).second;
        } catch (Exception e) {
            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getErrorProgress >> for id: " + id + " -> " + e.getMessage());
            return 0;
        }
    }

    public HashMap getBoxIdMap() {
        return this.boxIdByIndex;
    }

    /**
     * Sums over all boxes in the site's device list; a box missing an entry adds only what was
     * read before the exception. The result is an integer percent of valid plus errors, or of
     * activations when isTotalMode is set; a zero total is caught and gives 0.
     */
    public float getMainProgress(boolean isTotalMode) {
        try {
            int results = 0;
            int activations = 0;
            int total = 0;
            for (QcController box : (List<QcController>) this.getBoxes(false)) {

                try {
                    results += this.boxResults.get(box.getLastSeenTime()).first + this.boxResults.get(box.getLastSeenTime()).second;
                    activations += this.boxActivations.get(box.getLastSeenTime());
                    total += this.boxTotals.get(box.getLastSeenTime());
                } catch (Exception e) {
                }
            }

            if (isTotalMode) {
                return activations * 100 / total;
            } else {
                return results * 100 / total;
            }
        } catch (Exception e) {

            Log.alwaysError(this.getClass().getSimpleName(), "[QC] getMainBoxesProgress >> " + e.getMessage());
            return 0.0f;
        }
    }

    /**
     * true passes through to getBoxes, which then leaves out completed boxes; false counts every
     * box.
     */
    public int countBoxes(boolean includeFinished) {
        return this.getBoxes(includeFinished)
            .size();
    }

    /**
     * true builds a new list without completed boxes; false returns siteRepo.getDeviceList()
     * itself.
     */
    public List getBoxes(boolean hasUnfinished) {
        if (hasUnfinished) {
            List siteBoxes = new ArrayList();
            for (QcController box : (List<QcController>) this.siteRepo.getDeviceList()) {
                if (this.isBoxCompleted(box.getLastSeenTime())) continue;
                siteBoxes.add(box);
            }
            return siteBoxes;
        }
        return this.siteRepo.getDeviceList();
    }

    /**
     * Returns integer percentages for the given boxes; with useActivation the pair is (activation
     * percent, 0). Otherwise, when every device is valid or an error, the second is 100 minus the
     * first so they add to 100: 3 valid and 5 errors of 8 give (37, 63) rather than (37, 62). A
     * box missing an entry adds only the sums read before the exception, and a zero total gives
     * (0, 0).
     */
    public Pair computeProgress(Set selectedIds, boolean useActivation) {
        int totalTarget = 0;
        int validCount = 0;
        int errorCount = 0;
        int activationCount = 0;
        for (long id : (Set<Long>) selectedIds) {
            try {
                totalTarget += this.boxTotals.get(id);
                validCount += this.boxResults.get(id).first;
                errorCount += this.boxResults.get(id).second;
                activationCount += this.boxActivations.get(id);
            } catch (Exception exception) {
            }
        }
        try {
            if (useActivation) {
                return new Pair(activationCount * 100 / totalTarget, 0);
            }
            if (validCount + errorCount == totalTarget) {
                int successPercentage = validCount * 100 / totalTarget;
                return new Pair(successPercentage, 100 - successPercentage);
            }
            return new Pair(validCount * 100 / totalTarget, errorCount * 100 / totalTarget);
        } catch (Exception ignored) {
            return new Pair(0, 0);
        }
    }

    /**
     * Returns [valid, errors, tagged] for the tagged devices known to the site; other statuses
     * count only toward the third value, the size of tagMacs.
     */
    public List countTagStates() {
        int validCount = 0;
        int errorCount = 0;

        for (Device device : new ArrayList<Device>(this.siteRepo.filterDevices(new ArrayList<>(tagMacs)))) {
            switch (device.getStatus()) {
                case VALID:
                    ++validCount;
                    continue;
                case ERROR:
                    ++errorCount;
            }
        }
        return Arrays.asList(validCount, errorCount, tagMacs.size());
    }

    public ArrayList getBoxNames() {
        ArrayList names = new ArrayList();
        // While sampling this returns device labels of the selected boxes; otherwise it returns the
        // names of the active boxes.
        if (this.sampling) {
            for (long id : ProgressListAdapter.getSelectedIds()) {
                names.addAll(this.collectDeviceIds(id));
            }
        } else {
            for (QcController sb : (List<QcController>) this.siteRepo.getActiveDevices()) {
                names.add(sb.getDeviceName());
            }
        }
        return names;
    }

    /**
     * UNKNOWN when no selection has set the mode.
     */
    public DeviceRole getMode() {
        if (this.modePair != null) {
            return (DeviceRole) this.modePair.second;
        }
        return DeviceRole.UNKNOWN;
    }

    public TagBoxAdapter getView() {
        return this.view;
    }
}
