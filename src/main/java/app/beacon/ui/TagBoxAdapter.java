/*
 * Presents QC boxes from a ScanController in two shapes: a flat list (items) and a registry
 * (groups) that sorts the boxes by device role into GraphNode edge lists. onBatch replaces both
 * from a new box list and sorts them. Sorting uses RankComparator while the controller is active
 * and OrderComparator otherwise. Row binding fills a ChannelHandler from controller progress and
 * stores it in holders, keyed by the box's last-seen time, which updateProgressForPosition later
 * reuses. bindHandler binds flat positions and routeChannel binds group/child positions. Selection
 * lives in ProgressListAdapter's shared ID set and is toggled through onTimestamp, which barcode
 * scan results also feed. Where both locks are nested, groups is taken before items.
 */
package app.beacon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.beacon.GraphNode;
import app.beacon.QcController;
import app.beacon.ui2.ActivationFragment;
import app.beacon.ui2.QualityTabsFragment;
import app.meltera.ScanController;
import app.data.ChannelHandler;
import app.data.ChannelHub;
import app.res.IdRes;
import app.selection.ProgressListAdapter;

import com.telmeno.helpers.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagBoxAdapter extends PresenterBase implements ChannelHub {

    private final RankComparator rankComparator;
    private final OrderComparator orderComparator;
    private final ActivationFragment panel;
    /**
     * Flat, sorted box list; the box's getLastSeenTime value serves as its row key throughout this
     * class.
     */
    private final ArrayList<QcController> items = new ArrayList<>();
    private final ScanController controller;
    private final QualityTabsFragment detailPanel;
    /**
     * Maps each DeviceRole to a GraphNode whose edges are that role's boxes; LinkedHashMap keeps
     * roles in the order they first appear in a batch, and that order defines the group index used
     * by routeChannel and createChannel.
     */
    private final LinkedHashMap groups = new LinkedHashMap();
    /**
     * Last handler bound for each box key; a later binding for the same key replaces the earlier
     * one.
     */
    private final HashMap<Long, ChannelHandler> holders = new HashMap<>();

    /**
     * Active-mode ordering, driven by the controller's error and valid progress for each box key.
     */
    public static class RankComparator implements Comparator {

        ScanController controller;

        public RankComparator(ScanController controller) {
            this.controller = controller;
        }

        public int compareRank(QcController a, QcController b) {

            // Boxes that both have errors are ordered by error progress, highest first: with a at
            // 30 and b at 10, Float.compare(10, 30) is negative, so a sorts first.
            if (controller.getErrorProgress(a.getLastSeenTime()) > 0 && controller.getErrorProgress(b.getLastSeenTime()) > 0)
                return Float.compare(
                        controller.getErrorProgress(b.getLastSeenTime()),
                        controller.getErrorProgress(a.getLastSeenTime())
                );

            // A box with errors always sorts before one without.
            if (controller.getErrorProgress(a.getLastSeenTime()) > 0)
                return -1;

            if (controller.getErrorProgress(b.getLastSeenTime()) > 0)
                return 1;

            // Equal valid progress falls back to device name, so ties have a stable alphabetical
            // order.
            if (Float.valueOf(controller.getValidProgress(a.getLastSeenTime())).equals(controller.getValidProgress(b.getLastSeenTime()))) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }

            // Otherwise higher valid progress comes first, since the arguments are swapped (b
            // before a).
            return Float.compare(controller.getValidProgress(b.getLastSeenTime()), controller.getValidProgress(a.getLastSeenTime()));
        }

        @Override
        public int compare(Object a, Object b) {
            return compareRank((QcController) a, (QcController) b);
        }
    }

    /**
     * Inactive-mode ordering: completed boxes first, then seen boxes, then the rest, each group
     * sorted by device name.
     */
    public static class OrderComparator implements Comparator {

        ScanController controller;

        public OrderComparator(ScanController controller) {
            this.controller = controller;
        }

        public int compareOrder(QcController a, QcController b) {

            if (controller.isBoxCompleted(a.getLastSeenTime()) && controller.isBoxCompleted(b.getLastSeenTime()))
                return a.getDeviceName().compareTo(b.getDeviceName());

            if (controller.isBoxCompleted(a.getLastSeenTime()))
                return -1;

            if (controller.isBoxCompleted(b.getLastSeenTime()))
                return 1;

            // Only when exactly one of the two has been seen does seen status decide the order;
            // otherwise the name decides.
            if (controller.isBoxSeen(a.getLastSeenTime()) != controller.isBoxSeen(b.getLastSeenTime())) {
                if (controller.isBoxSeen(a.getLastSeenTime()))
                    return -1;
                else
                    return 1;
            }

            return a.getDeviceName().compareTo(b.getDeviceName());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareOrder((QcController) a, (QcController) b);
        }
    }


    /**
     * Registers this adapter with the controller (as its view), the panel (as its config) and the
     * detail panel (as its callback), so all three call back into this object; both comparators
     * share the same controller.
     */
    public TagBoxAdapter(ScanController controller, ActivationFragment panel, QualityTabsFragment detailPanel) {
        this.controller = controller;
        this.controller.setView(this);

        this.panel = panel;
        this.detailPanel = detailPanel;

        this.panel.setConfig(this);
        this.detailPanel.setCallback(this);

        rankComparator = new RankComparator(controller);
        orderComparator = new OrderComparator(controller);
    }

    /**
     * Linear search by last-seen time; returns -1 when no box has that key.
     */
    private int indexOfId(long timestamp) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLastSeenTime() == timestamp)
                return i;
        }
        return -1;
    }

    /**
     * Only the detail panel's list layout manager is available, and only while the controller is
     * active; otherwise the result is null.
     */
    private LinearLayoutManager getLayoutManager() {
        if (getController().isActive())
            return getPanel().getListLayoutManager();

        return null;
    }

    @Override
    public void attach(Object target, Context context) {
        bindAdapter((MainController.MainView2) target, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 2, and only when QC is enabled and the result is RESULT_OK;
        // the extra "SCAN_RESULT" is read as a list of device names.
        if (requestCode == 2) {
            if (AppEnvironment.getInstance().isQcEnabled() && resultCode == Activity.RESULT_OK) {
                ArrayList<String> barcodeList = data.getStringArrayListExtra("SCAN_RESULT");

                Log.restricted("TagControlPanel", "[QC] Scan successful >> " + barcodeList);

                try {

                    // While active, scan results go to the controller only in sampling mode and
                    // are ignored otherwise; while inactive, each scanned name that resolves to a
                    // box toggles that box's selection through onTimestamp.
                    if (getController().isActive()) {
                        if (getController().isInSamplingMode())
                            controller.handleTagScanResult(barcodeList);
                    } else {
                        for (String deviceName : barcodeList) {
                            QcController device = controller.findBoxByName(deviceName, true);
                            if (device != null)
                                onTimestamp(device.getLastSeenTime());
                        }
                    }
                }

                catch (Exception e) {
                    Log.alwaysError(getClass().getSimpleName(), "[QC] onActivityResult >> scan handling error: " + e.getMessage());
                    e.printStackTrace();
                }
                ;
                // This runs even when handling the scan threw, because the exception is caught and
                // logged above.
                panel.refresh();
            }
        }
    }

    /**
     * Posts the map-view invalidation to the UI thread, so refresh may be called from any thread.
     */
    @Override
    public void refresh() {
        ((MainController.MainView2) view).getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateList();
            }
        });
    }

    public int getTagCount() {
        return controller.countBoxes(false);
    }

    public ScanController getController() {
        return controller;
    }

    public QualityTabsFragment getPanel() {
        return detailPanel;
    }

    public void bindAdapter(MainController.MainView2 target, Context context) {
        super.attach(target, context);
    }

    /**
     * The sampling-mode flag drives both the panel's mode and which page the detail panel shows.
     */
    public void updateSelection() {
        panel.setSamplingMode(getController().isInSamplingMode());
        detailPanel.selectPage(getController().isInSamplingMode());
    }

    public void invalidateList() {
        ((MainController.MainView2) view).getMapViewInstance().invalidate();
    }

    /**
     * Clears the shared selection first, then passes every item through onTimestamp, which toggles
     * each box's selection while the controller is inactive, and finally refreshes the panel.
     */
    public void reloadTags() {

        ProgressListAdapter.getSelectedIds().clear();

        for (QcController device : items)
            onTimestamp(device.getLastSeenTime());

        panel.refresh();
    }

    public void sortItems() {

        // Each collection is sorted under its own lock, so the flat list and the groups are never
        // locked together here.
        synchronized (items) {
            Collections.sort(items, getController().isActive() ? rankComparator : orderComparator);
        }

        synchronized (groups) {
            for (Object next : groups.entrySet()) {

                Map.Entry entry = (Map.Entry) next;

                // Each group's edges are sorted in a copy and written back into the same edge
                // list, so the GraphNode keeps its list object.
                ArrayList children = new ArrayList(((GraphNode) entry.getValue()).getEdges());
                Collections.sort(children, getController().isActive() ? rankComparator : orderComparator);

                ((GraphNode) entry.getValue()).getEdges().clear();
                ((GraphNode) entry.getValue()).getEdges().addAll(children);
            }
        }
    }

    public void clearAndRefresh() {
        ProgressListAdapter.getSelectedIds().clear();
        panel.refresh();
    }

    /**
     * Takes groups then items, the same order as onBatch; while active the data goes to the detail
     * panel unsorted, while inactive items are re-sorted before the panel gets the new boxes.
     */
    public void updateTags(List tags, List selectedTags) {

        synchronized (groups) {
            synchronized (items) {

                if (getController().isActive())
                    detailPanel.updateData(tags, selectedTags);
                else {
                    sortItems();
                    panel.onBoxesChanged(tags);
                }
            }
        }
    }

    public void refreshDetailProgress() {
        if (detailPanel != null) {
            detailPanel.refreshProgress();
        }
    }

    /**
     * Re-fills the handler stored for this row with the same values bindHandler sets, except for
     * the check box. Any failure, such as no handler stored for the key, is logged and leaves the
     * row unchanged.
     */
    public void updateProgressForPosition(int position) {

        try {

            QcController tag = items.get(position);

            long key = tag.getLastSeenTime();

            holders.get(key).onChannelName(tag.getDeviceName());

            if (AppEnvironment.getInstance().isValidationMode()) {

                // Progress is truncated to int before display; a completed box shows the remainder
                // up to 100 as its second range, so valid 80 gives (80, 20).
                int valid = (int) controller.getValidProgress(key);

                if (controller.isBoxCompleted(key))
                    holders.get(key).onChannelRange(valid, 100 - valid);
                else
                    holders.get(key).onChannelRange(valid, (int) controller.getErrorProgress(key));
            }

            else
                holders.get(key).onChannelRange((int) controller.getActivationProgress(key), 0);


            if (!getController().isActive())
                    holders.get(key).setChannelOpen(controller.isBoxCompleted(key));
            else if (!AppEnvironment.getInstance().isValidationMode() && !tag.isScanning() && !controller.containsAnyDevice(Arrays.asList(
                    (int) tag.getLastSeenTime(),
                    (int) tag.getStartTime()))) {
                holders.get(key).setChannelOpen(true);

            } else
                holders.get(key).setChannelOpen(ScanController.completedBoxIds.contains(key));

            holders.get(key).setChannelMuted(controller.isBoxSeen(key));

        } catch (Exception e) {
            Log.alwaysError(getClass().getSimpleName(), "[QC] updateProgressForPosition >> error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void startPanelSession() {
        if (panel != null) {
            panel.refreshAdapter();
        }
    }

    /**
     * Moves each listed box, one at a time, to the index it would have in a fresh sort of the
     * current list; keys not in items are skipped.
     */
    public void reorderItems(List<Long> keys) {

        synchronized (items) {

            for (long key : keys) {

                int sourceIndex = indexOfId(key);

                if (sourceIndex == -1)
                    continue;

                // Re-sorted for every key, so each move sees the list as left by the previous
                // move.
                List<QcController> sorted = new ArrayList<>(items);

                Collections.sort(sorted, getController().isActive() ? rankComparator : orderComparator);

                int targetIndex = sorted.indexOf(items.get(sourceIndex));

                // Any exception from the layout manager lookup or its calls is caught and printed,
                // and the move below still happens.
                try{
                    LinearLayoutManager lm = getLayoutManager();
                    int f = lm.findFirstVisibleItemPosition();
                    int l = lm.findLastVisibleItemPosition();

                    // only rows visible at their old or new position get their progress refreshed
                    if ((sourceIndex >= f && sourceIndex <= l) || (targetIndex >= f && targetIndex <= l))
                        updateProgressForPosition(sourceIndex);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Remove-then-insert shifts the rows in between: moving from index 4 to 1 pushes
                // the old rows 1 to 3 down to 2 to 4.
                if (sourceIndex != targetIndex) {
                    items.add(targetIndex, items.remove(sourceIndex));
                }
            }
        }
    }

    @Override
    public void onTimestamp(long timestamp) {

        // While the controller is active, a timestamp only re-enables the detail list and never
        // changes selection.
        if (getController().isActive()) {
            detailPanel.setListEnabled();
            return;
        }

        controller.toggleBoxSelection(timestamp);

        int tagCount = controller.countBoxes(true);
        // Select-all is checked only when there is at least one box and every one is selected;
        // with 3 boxes and 3 selected IDs it is checked, and with 0 boxes it stays unchecked.
        panel.setSelectAllChecked(tagCount != 0 && ProgressListAdapter.getSelectedIds().size() == tagCount);
        panel.refresh();
    }

    @Override
    public LinkedHashMap getRegistry() {
        // Returns the live map, so callers see later batches and sorts.
        return groups;
    }

    @Override
    public void bindHandler(int position, ChannelHandler handler) {

        synchronized (items) {

            // Positions past the end are logged, not thrown; the handler is left unbound.
            if (position <= items.size() - 1) {

                QcController tag = items.get(position);

                long key = tag.getLastSeenTime();
                holders.put(key, handler);
                handler.onChannelName(tag.getDeviceName());

                if (AppEnvironment.getInstance().isValidationMode()) {

                    int valid = (int) controller.getValidProgress(key);

                    if (controller.isBoxCompleted(key))
                        handler.onChannelRange(valid, 100 - valid);
                    else
                        handler.onChannelRange(valid, (int) controller.getErrorProgress(key));
                }

                else
                    handler.onChannelRange((int) controller.getActivationProgress(key), 0);


                // While inactive, a row is open when its box is completed. While active outside
                // validation mode, a box that is not scanning and whose start and last-seen times,
                // cast to int, are not in the controller is always open. Otherwise the row is open
                // when the static completedBoxIds set contains the key.
                if (!getController().isActive())
                    handler.setChannelOpen(controller.isBoxCompleted(key));
                else if (!AppEnvironment.getInstance().isValidationMode() && !tag.isScanning() && !controller.containsAnyDevice(Arrays.asList(
                        (int) tag.getStartTime(),
                        (int) tag.getLastSeenTime()))) {
                    handler.setChannelOpen(true);

                } else
                    handler.setChannelOpen(ScanController.completedBoxIds.contains(key));

                handler.setChannelMuted(controller.isBoxSeen(key));
                // The check box always shows, checked when the key is in the shared selection.
                handler.setSelection(true, ProgressListAdapter.getSelectedIds().contains(key));

            } else {
                Log.alwaysWarn(getClass().getSimpleName(), "onBindTagBoxRowViewAtPosition: IndexOutOfBounds");
            }
        }
    }

    /**
     * Replaces the flat list and rebuilds the role groups from scratch under both locks, so
     * readers never see the two collections out of step.
     */
    @Override
    public void onBatch(List tags) {

        synchronized (groups) {
            synchronized (items) {

                items.clear();
                items.addAll(tags);

                groups.clear();

                for (QcController device : (List<QcController>) tags) {

                    QcController.DeviceRole role = QcController.DeviceRole.roleOf(device);

                    // A GraphNode named after the role is created the first time that role is
                    // seen, and each box is appended to its role's edges in batch order.
                    if (!groups.containsKey(role))
                        groups.put(role, new GraphNode(role.name()));

                    ((GraphNode) groups.get(role)).getEdges().add(device);
                }

                sortItems();
            }
        }
    }

    @Override
    public QcController openChannel(int position) {
        return items.get(position);
    }

    /**
     * path picks the group in registry order and next picks the box within that group; an index
     * out of range in either is logged and nothing is bound.
     */
    @Override
    public void routeChannel(int path, int next, ChannelHandler handler) {

        synchronized (groups) {

            ArrayList routes = new ArrayList(groups.entrySet());

            ArrayList edges = path <= groups.size() - 1 ? ((GraphNode) ((Map.Entry) routes.get(path)).getValue()).getEdges() : new ArrayList();

            if (path <= groups.size() - 1 && next <= edges.size() - 1) {

                QcController tag = (QcController) edges.get(next);

                long key = tag.getLastSeenTime();
                holders.put(key, handler);
                handler.onChannelName(tag.getDeviceName());

                if (AppEnvironment.getInstance().isValidationMode()) {

                    int valid = (int) controller.getValidProgress(key);

                    if (controller.isBoxCompleted(key))
                        handler.onChannelRange(valid, 100 - valid);
                    else
                        handler.onChannelRange(valid, (int) controller.getErrorProgress(key));
                }

                else
                    handler.onChannelRange((int) controller.getActivationProgress(key), 0);


                // While the controller is active, only name and progress are set here; open,
                // muted, color and selection are left as the handler had them.
                if (!getController().isActive()) {

                    // Completed boxes get the completed color, an open row and an unchecked box,
                    // and skip the rest.
                    if (controller.isBoxCompleted(key)) {
                        handler.setChannelOpen(true);
                        handler.onChannelId(context.getColor(IdRes.completedColor));
                        handler.setSelection(true, false);
                        return;
                    }

                    // A box counts as active when nothing is selected, when its role matches the
                    // controller's current mode, or when it is itself selected; inactive boxes are
                    // shown open and in the inactive color.
                    boolean isActive = ProgressListAdapter.getSelectedIds().isEmpty() || controller.getMode() == QcController.DeviceRole.roleOf(tag) || ProgressListAdapter.getSelectedIds().contains(key);

                    handler.setChannelOpen(!isActive);
                    handler.onChannelId(context.getColor(isActive ? IdRes.activeColor : IdRes.inactiveColor));

                    handler.setChannelMuted(controller.isBoxSeen(key));
                    handler.setSelection(true, ProgressListAdapter.getSelectedIds().contains(key));
                }

            } else {
                Log.alwaysWarn(getClass().getSimpleName(), "onBindTagBoxRowViewAtPosition: IndexOutOfBounds");
            }
        }
    }

    @Override
    public int getChannelCount() {
        return items.size();
    }

    /**
     * Uses the same group/child indexing as routeChannel and returns null when either index is out
     * of range.
     */
    @Override
    public QcController createChannel(int path, int next) {

        synchronized (groups) {

            ArrayList routes = new ArrayList(groups.entrySet());

            ArrayList edges = path <= groups.size() - 1 ? ((GraphNode) ((Map.Entry) routes.get(path)).getValue()).getEdges() : new ArrayList();

            if (path <= groups.size() - 1 && next <= edges.size() - 1) {
                return (QcController) edges.get(next);
            } else {
                Log.alwaysWarn(getClass().getSimpleName(), "onBindTagBoxRowViewAtPosition: IndexOutOfBounds");
                return null;
            }
        }
    }
}
