/*
 * Keeps the trackables the scans reported and works out which of them the screen shows.
 * addTrackables and onClearClicked change the full list, and every filter or search change calls
 * rebuildList, which recomputes the visible rows under the trackables lock and then posts the
 * count and refresh to the main thread. Queue state lives in the model: row taps, the select-all
 * toggle and the home button reach it by trackable id, and each row reads it back when bound.
 * Until onViewsBound is called, the chip filters read as empty and the view is not touched.
 */
package app.beacon.ui;

import app.beacon.LocationFix2;
import app.beacon.TagChip;
import app.beacon.ui2.BeaconFilterFragment;
import app.beacon.ui2.BeaconFilterFragment2;
import app.data.DetailedHandler;
import app.data.MutableSession;
import app.data.StreamHandler;
import app.concurrent.Executors2;
import app.meltera.TrackableController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The trackables list: the trackables the BLE scan found within the MAC ranges, filtered by the
 * watch and attached chips, the RSSI threshold and the search text. A row tap queues or unqueues
 * the trackable for logging; the select-all toggle queues every row and the home button starts
 * logging the queue.
 */
public class TrackableListPresenter extends BasePresenter implements StreamHandler {

    private final TrackableController model;
    private final MutableSession view;
    /**
     * Every trackable added by addTrackables, kept until onClearClicked; its monitor is the lock
     * for this list and for visible.
     */
    private final ArrayList<LocationFix2> trackables = new ArrayList<>();
    /**
     * The trackables that passed both filter checks at the last rebuild, in trackables order; row
     * positions index into this list.
     */
    private final ArrayList<LocationFix2> visible = new ArrayList<>();
    /**
     * Lowercased search text; empty lets every trackable through the search check.
     */
    private String filterText = "";
    /**
     * While true, each rebuild on the main thread also calls commit on the view.
     */
    private boolean editMode = true;
    /**
     * False until onViewsBound; while false, the chip filters read as empty and rebuilds skip the
     * view.
     */
    private boolean viewsBound = false;

    public TrackableListPresenter(TrackableController model, MutableSession view) {
        this.model = model;
        this.view = view;
        // Registers this presenter with both the model and the screen, so both hold it from
        // construction on.
        model.setListPanel(this);
        view.attachIdentity(this);
    }

    private List<TagChip> checkedChips(BeaconFilterFragment.FilterType type) {
        if (!viewsBound) return new ArrayList<>();
        // The snapshot maps a filter type to its chips; a missing type gives null, and so an empty
        // result.
        Collection chips = (Collection) view.getSnapshot().get(type);
        List<TagChip> result = new ArrayList<>();
        if (chips != null) {
            for (Object chip : chips) {
                if (((TagChip) chip).isChecked()) result.add((TagChip) chip);
            }
        }
        return result;
    }

    /**
     * A MAC range "from-to" holds the MACs between its two ends; a single value is a prefix. Colons
     * don't count, as in the trackable's stored MAC.
     */
    private static boolean inRange(String mac, String range) {
        String value = mac == null ? "" : mac.toUpperCase();
        // Example: range "aa:bb-aa:cc" gives ends "AABB" and "AACC", and the MAC "aabc"
        // (uppercased to "AABC") falls between them, so it is in range; the split limit of 2
        // leaves any later dash in the upper end.
        String[] ends = range.toUpperCase().replace(":", "").split("-", 2);
        if (ends.length < 2) return value.startsWith(ends[0].trim());
        // The comparison is lexicographic String.compareTo and includes both ends.
        return value.compareTo(ends[0].trim()) >= 0 && value.compareTo(ends[1].trim()) <= 0;
    }

    private boolean matchesOptions(LocationFix2 trackable) {
        int id = trackable.getBuilding();
        // Each checked watch chip is its own requirement, so with both IS_WATCHED and
        // IS_NOT_WATCHED checked no trackable passes.
        for (TagChip chip : checkedChips(BeaconFilterFragment.FilterType.WATCH_STATUS)) {
            boolean watched = model.isLogged(id);
            if (chip.getChipData().second == BeaconFilterFragment2.FilterOption.IS_WATCHED && !watched) return false;
            if (chip.getChipData().second == BeaconFilterFragment2.FilterOption.IS_NOT_WATCHED && watched) return false;
        }
        // The attached chips work the same way, using the model's selected state.
        for (TagChip chip : checkedChips(BeaconFilterFragment.FilterType.ATTACHED_STATUS)) {
            boolean attached = model.isSelected(id);
            if (chip.getChipData().second == BeaconFilterFragment2.FilterOption.IS_ATTACHED && !attached) return false;
            if (chip.getChipData().second == BeaconFilterFragment2.FilterOption.IS_NOT_ATTACHED && attached) return false;
        }
        if (filterText.isEmpty()) return true;
        // filterText is already lowercased, so this matches MAC or label regardless of case; a
        // null MAC or label just doesn't match.
        return (trackable.getMac() != null && trackable.getMac().toLowerCase().contains(filterText))
                || (trackable.getLabel() != null && trackable.getLabel().toLowerCase().contains(filterText));
    }

    private void rebuildList() {
        // visible is rebuilt from scratch on each call rather than patched.
        synchronized (trackables) {
            visible.clear();
            for (LocationFix2 trackable : trackables) {
                if (matchesCurrentFilters(trackable) && matchesOptions(trackable)) {
                    visible.add(trackable);
                }
            }
        }
        // The list's views exist only once the fragment has bound them; a scan rebuilds the list
        // on a worker, and the views are only touched on the main thread.
        if (!viewsBound) return;
        Executors2.getInstance().mainThread().execute(() -> {
            view.showCount(visible.size(), trackables.size());
            if (editMode) view.commit();
            view.refreshList();
        });
    }

    /**
     * Returns the live list itself; the methods here access it only under its own monitor.
     */
    public ArrayList<LocationFix2> getTrackables() {
        return trackables;
    }

    public boolean hasRangeFilter() {
        return !checkedChips(BeaconFilterFragment.FilterType.MAC_RANGE).isEmpty();
    }

    public boolean hasNonRssiFilter() {
        if (!viewsBound) return false;
        // Only the keys are looked at, so a type whose chips are all unchecked still counts as a
        // filter.
        for (Object type : view.getSnapshot().keySet()) {
            if (type != BeaconFilterFragment.FilterType.RSSI) return true;
        }
        return false;
    }

    /**
     * Within one of the MAC ranges and above the RSSI threshold when one is set.
     */
    public boolean matchesCurrentFilters(LocationFix2 trackable) {
        // The RSSI threshold: while the view is active, a trackable whose getFloor value is below
        // view.getPosition() is dropped. Example: with a threshold of -80, a reading of -85 is
        // dropped and -70 is kept.
        if (viewsBound && view.isActive() && trackable.getFloor() < view.getPosition()) return false;
        List<TagChip> ranges = checkedChips(BeaconFilterFragment.FilterType.MAC_RANGE);
        // No checked range chip means no range restriction; otherwise one matching range is
        // enough.
        if (ranges.isEmpty()) return true;
        for (TagChip range : ranges) {
            if (inRange(trackable.getBssid(), range.getText().toString())) return true;
        }
        return false;
    }

    /**
     * The ids of the site's trackables that the watch, attached and search filters let through: the
     * ones a scan may add to the list while such a filter is set.
     */
    public HashSet<Integer> computeVisibleIds() {
        HashSet<Integer> ids = new HashSet<>();
        // A null list from the model gives an empty set.
        if (model.getAllTrackables() == null) return ids;
        for (LocationFix2 trackable : model.getAllTrackables()) {
            if (matchesOptions(trackable)) ids.add(trackable.getBuilding());
        }
        return ids;
    }

    /**
     * The ids of the visible rows, copied under the lock so the model gets a set that later
     * rebuilds can't change.
     */
    private HashSet<Integer> shownIds() {
        HashSet<Integer> ids = new HashSet<>();
        synchronized (trackables) {
            for (LocationFix2 trackable : visible) ids.add(trackable.getBuilding());
        }
        return ids;
    }

    public boolean containsId(int id) {
        synchronized (trackables) {
            // Searches all added trackables, not only the visible ones.
            for (LocationFix2 trackable : trackables) {
                if (trackable.getBuilding() == id) return true;
            }
        }
        return false;
    }

    public void addTrackables(List<LocationFix2> found) {
        synchronized (trackables) {
            // addAll keeps duplicates; containsId is how to see whether an id is already in the
            // list.
            trackables.addAll(found);
        }
        rebuildList();
    }

    public void applyLabelFilter(String label) {
        // Before the views are bound, these view calls are dropped, not queued.
        if (viewsBound) view.setSearchQuery(label);
    }

    public void selectLabelRange(String range) {
        if (viewsBound) view.setLabel(range);
    }

    public void onClearClicked() {
        synchronized (trackables) {
            trackables.clear();
        }
        rebuildList();
    }

    public void dismissPanel() {
        view.onUpdate();
    }

    public void refreshPage() {
        if (viewsBound) view.refreshList();
    }

    public void refreshView() {
        if (viewsBound) view.refreshList();
    }

    public void onStreamP() {
        if (viewsBound) view.refreshList();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Turning edit mode on commits at once when bound; turning it off only stops the commits
        // in later rebuilds.
        if (editMode && viewsBound) view.commit();
    }

    @Override
    public void refresh() {
        rebuildList();
    }

    @Override
    public void applyFilters() {
        rebuildList();
    }

    @Override
    public boolean isToggleChecked() {
        synchronized (trackables) {
            // An empty list reads as unchecked; otherwise the model must have every visible row's
            // id queued.
            if (visible.isEmpty()) return false;
            for (LocationFix2 trackable : visible) {
                if (!model.isQueued(trackable.getBuilding())) return false;
            }
        }
        return true;
    }

    @Override
    public void onToggleChecked() {
        // Only the visible rows are queued or unqueued, so trackables hidden by a filter keep
        // their queue state.
        model.queueAll(shownIds());
    }

    @Override
    public void onToggleUnchecked() {
        model.removeFromQueue(shownIds());
    }

    @Override
    public void goHome() {
        model.moveQueueToLogging();
    }

    @Override
    public void removeFilter(TagChip chip) {
        // The chip argument isn't read; the rebuild reads the snapshot again.
        rebuildList();
    }

    @Override
    public void onViewsBound() {
        // Set before the rebuild, so that this rebuild both reads the chips and reaches the view.
        viewsBound = true;
        rebuildList();
    }

    @Override
    public void onChipsRefreshed() {
        rebuildList();
    }

    @Override
    public int getCount() {
        synchronized (trackables) {
            return visible.size();
        }
    }

    @Override
    public void onRequest(int position, DetailedHandler holder) {
        LocationFix2 trackable;
        synchronized (trackables) {
            // Out-of-range positions return without binding; the row is read under the lock and
            // bound outside it.
            if (position < 0 || position > visible.size() - 1) return;
            trackable = visible.get(position);
        }
        int id = trackable.getBuilding();
        holder.setName(trackable.getMac());
        holder.setLabel(trackable.getLabel());
        // The pair indicator shows on every row and is selected when the id is queued; active
        // marks ids the model logs.
        holder.setPair(true, model.isQueued(id));
        holder.setFlags(false, false);
        holder.setActive(model.isLogged(id));
        // Status, colour, side flags and decision are set to blank values for every trackable row.
        holder.onUpdate(null, 0);
        holder.onDecision(false, null);
        // Shows, for example, "-72 dBm" for a getFloor value of -72.
        holder.onValue(trackable.getFloor() + " dBm");
    }

    @Override
    public void onItemClick(int position) {
        int id;
        synchronized (trackables) {
            if (position < 0 || position > visible.size() - 1) return;
            id = visible.get(position).getBuilding();
        }
        // The model flips the queued state for this id; the rows are only refreshed, not rebuilt,
        // because no filter reads the queue.
        model.toggleQueued(id);
        if (viewsBound) view.refreshList();
    }

    @Override
    public void onStreamB(String text) {
        // Lowercased once here, so matchesOptions can compare it against the lowercased MAC and
        // label.
        this.filterText = text.toLowerCase();
        rebuildList();
    }

    @Override
    public void onStreamD(String text) {
        this.filterText = text.toLowerCase();
        rebuildList();
    }

    @Override
    public void start() {
        rebuildList();
    }
}
