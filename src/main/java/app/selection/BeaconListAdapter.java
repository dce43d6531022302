/*
 * Backs a list of beacon rows in which each entry pairs a Beacon (first) with its BeaconState
 * (second). The entries are loaded from the MelteRaController and replaced by updateBeacons; the
 * Filter then selects rows by state name, and showItems copies them, sorted, into the list that
 * getCount, getItem and getView read. Selection, version, signal strength, progress and lost
 * flashes are kept in maps and sets keyed by beacon id, and each setter calls notifyDataSetChanged
 * so the rows redraw.
 */
package app.selection;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.meltera.MelteRaController;
import app.res.Colors;
import app.res.Layouts;
import app.res.ViewIds;

import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import util.BeaconEntry;

/**
 * Holds every beacon entry in allItems and the filtered, sorted copy that is shown in
 * visibleItems. Rows are filtered by state name.
 */
public class BeaconListAdapter extends BaseAdapter implements Filterable {
    /**
     * A synchronized list; the filter worker, the bulk updates and applyProgress also lock on it
     * explicitly, so iteration and replacement do not interleave.
     */
    private final List allItems;
    /**
     * The last terms passed to applyFilter; null means no state filter. updateBeacons reapplies
     * them, so a refreshed list keeps the same filter.
     */
    public ArrayList filterTerms;
    private final HashSet selectedIds;
    private final HashMap versions;
    private final HashMap rssiValues;
    /**
     * Maps a beacon id to the string "percentage,stage,totalStages" built by setProgress, which is
     * split again on each draw.
     */
    private final HashMap progressValues;
    private final ArrayList visibleItems;
    private final HashSet flashLostIds = new HashSet();
    private int[] counts = new int[4];

    MelteRaController dataSource;

    /**
     * When true, the state terms pick the rows to hide instead of the rows to show; it is set only
     * through applyFilter.
     */
    private boolean excludeMatches = false;

    public BeaconListAdapter(MelteRaController p) {
        super();
        this.filterTerms = null;
        this.dataSource = p;
        this.allItems = Collections.synchronizedList(new ArrayList<>());
        this.selectedIds = new HashSet<>();
        this.versions = new HashMap<>();
        this.rssiValues = new HashMap<>();
        this.progressValues = new HashMap<>();
        this.visibleItems = new ArrayList<>();
        // Loads and sorts the initial states, then runs the filter with null terms, which
        // publishes every beacon.
        synchronized (allItems) {
            allItems.addAll(p.getBeaconStates().values());
            Collections.sort(allItems, new BeaconComparator());
            applyFilterTerms(this.filterTerms);
        }
    }

    private List filterItems(final CharSequence cs, List ids) {
        synchronized (allItems) {
            List<BeaconEntry> results = new ArrayList<>();
            // With no terms and no id list, the live allItems list itself is returned rather than
            // a copy; showItems then copies it into visibleItems.
            if (!TextUtils.isEmpty(cs) || !ids.isEmpty()) {
                for (BeaconEntry item : (List<BeaconEntry>) allItems) {
                    // Skip beacons whose MAC address is not in the id list
                    if (!ids.isEmpty() &&
                            !ids.contains(((Beacon) item.first).getMacAddress())) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(cs)) {
                        // A term matches only when it equals the state's text exactly, so a term
                        // is never matched as a substring of a longer state name.
                        boolean inList = Arrays.asList(cs.toString().split(","))
                                .contains(((BeaconState) item.second).toString());
                        // This is inList XOR excludeMatches: with terms SEEN and ERRORED and
                        // excludeMatches false, only those two states are kept; with it true,
                        // every other state is kept.
                        if ((inList && !excludeMatches) || (!inList && excludeMatches)) {
                            results.add(item);
                            continue;
                        }
                    } else {
                        results.add(item);
                    }
                }
            } else {
                return allItems;
            }
            return results;
        }
    }

    /**
     * A null result list is ignored and leaves the visible rows as they were.
     */
    private void showItems(List items) {
        if (items == null) {
            return;
        }
        visibleItems.clear();
        visibleItems.addAll(items);
        Collections.sort(this.visibleItems, new BeaconComparator());
        notifyDataSetChanged();
    }

    public ArrayList getFilterTerms() {
        return filterTerms;
    }

    @Override
    public BeaconEntry getItem(int n) {
        return (BeaconEntry) this.visibleItems.get(n);
    }

    /**
     * Replaces the whole entry set with the map's values, sorts it again and reruns the current
     * filter. The visible rows change only when the filter publishes.
     */
    public void updateBeacons(HashMap map) {
        synchronized (allItems) {
            allItems.clear();
            allItems.addAll(map.values());
            Collections.sort(allItems, new BeaconComparator());
            applyFilterTerms(filterTerms);
        }
    }

    public void setProgress(int id, int percentage, int stage, int totalStages) {
        // Example: setProgress(7, 40, 2, 3) stores "40,2,3" under id 7; getView then sets the bar
        // to 40 and appends " (2/3)" to the state text.
        progressValues.put(id, String.join(",", String.valueOf(percentage), String.valueOf(stage), String.valueOf(totalStages)));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    public class BeaconComparator implements Comparator {

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareItems((BeaconEntry) o1, (BeaconEntry) o2);
        }

        public int compareItems(final BeaconEntry w1, final BeaconEntry w2) {
            // Negating the enum comparison puts states in reverse declaration order, so
            // later-declared states come first; beacons with equal state are then ordered by
            // label, ascending.
            int stateComparison = -((BeaconState) w1.second).compareTo((BeaconState) w2.second);
            if (stateComparison != 0) {
                return stateComparison;
            }
            return ((Beacon) w1.first).getLabel().compareTo(((Beacon) w2.first).getLabel());
        }
    }


    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is the comma-joined terms; the states are filtered on the beacons of
            // every mission.
            List filtered = filterItems(constraint, new ArrayList());
            FilterResults results = new FilterResults();
            results.values = filtered;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread, so visibleItems is only changed there.
            showItems((List) filterResults.values);
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int i) {
        // Row ids are beacon ids rather than positions, so an id stays with its beacon when
        // sorting moves it.
        return ((Beacon) ((BeaconEntry) visibleItems.get(i)).first).getId();
    }

    @Override
    public View getView(int n, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.beaconListItem, viewGroup, false);
        }
        BeaconEntry beacon = this.getItem(n);
        int id = ((Beacon) beacon.first).getId();
        TextView name = view.findViewById(ViewIds.beaconName);
        TextView state = view.findViewById(ViewIds.beaconState);
        TextView version = view.findViewById(ViewIds.beaconVersion);
        ImageView select = view.findViewById(ViewIds.beaconSelected);
        TextView rssi = view.findViewById(ViewIds.beaconRssi);
        ProgressBar progress = view.findViewById(ViewIds.beaconProgress);
        // Hidden first on every draw because a recycled row keeps the visibility it had for its
        // last beacon; stored progress or a busy state shows the bar again below.
        progress.setVisibility(View.GONE);
        if (versions.containsKey(id)) {
            String versionName = ((BluespotVersion) versions.get(((Beacon) beacon.first).getId())).toString();
            // A stored UNKNOWN version is shown as N/A; beacons with no stored version get empty
            // text.
            version.setText(versionName.equals(BluespotVersion.UNKNOWN.toString()) ? "N/A" : versionName);
        } else {
            version.setText("");
        }

        if (selectedIds.contains(id)) {
            select.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift with selection.
            select.setVisibility(View.INVISIBLE);
        }
        String rowProgress = "";
        if (progressValues.containsKey(id)) {
            applyProgress(progress, id);
            // Index 2 holds the total stage count from setProgress, and the suffix, for example "
            // (2/3)", is added only when there is more than one stage.
            int stage = Integer.parseInt(((String) progressValues.get(id)).split(",")[2]);
            if (stage > 1) {
                rowProgress = " (" + ((String) progressValues.get(id)).split(",")[1] + "/" + ((String) progressValues.get(id)).split(",")[2] + ")";
            }
        }
        String stateText;
        if (beacon.second != null) {
            // The background colour groups the states as idle, seen, busy, processed, errored or
            // not applicable; the busy states also show the progress bar.
            switch ((BeaconState) beacon.second) {
                case NO_STATE:
                case NOT_SEEN:
                case DISCONNECTED:
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconIdle, null));
                    break;
                case SEEN:
                case CONNECTABLE:
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconSeen, null));
                    break;
                case CONNECTING:
                case CONNECTED:
                case SERVICES_DISCOVERED:
                case CHECKING_VERSION:
                case CHECKING_CHECKSUM:
                case AUTHENTICATING:
                case AUTHENTICATED:
                case PROCESSING:
                case FIRMWARE_UPGRADING:
                    progress.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconBusy, null));
                    break;
                case PROCESSED:
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconProcessed, null));
                    break;
                case ERRORED:
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconErrored, null));
                    break;
                case NOT_APPLICABLE:
                    view.setBackgroundColor(ResourcesCompat.getColor(viewGroup.getContext().getResources(), Colors.beaconNotApplicable, null));
                    break;
                default:
                    view.setBackgroundColor(0);
                    break;
            }
            // Underscores in the state text become spaces before the stage suffix is appended.
            stateText = String.format("%s%s", ((BeaconState) beacon.second).toString().replaceAll("_", " "), rowProgress);
        } else {
            // A missing state shows NOT_SEEN's text as it is, with no underscore replacement and
            // no stage suffix.
            stateText = BeaconState.NOT_SEEN.toString();
        }
        if (flashLostIds.contains(id)) {
            stateText += " (flash lost)";
        }
        state.setText(stateText);
        bindRssi(rssi, id);
        name.setText(((Beacon) beacon.first).getLabel());
        return view;
    }

    /**
     * Shows the bar and sets it to the stored percentage (field 0), or to 0 when nothing is stored
     * for the id.
     */
    public void applyProgress(ProgressBar progress, int id) {
        progress.setVisibility(View.VISIBLE);
        synchronized (allItems) {
            if (!progressValues.containsKey(id)) {
                progress.setProgress(0);
            } else {
                progress.setProgress(Integer.parseInt(((String) progressValues.get(id)).split(",")[0]));
            }
        }
    }

    /**
     * Returns the live synchronized list rather than a copy, so changes made through it are seen
     * by the next filter pass.
     */
    public List getItems() {
        return allItems;
    }

    /**
     * Selects every beacon of the given entries, or clears the selection.
     */
    public void setChecked(List items, boolean checked) {
        // With checked false, the empty set is applied, which clears every selection regardless of
        // the items passed.
        HashSet ids = new HashSet();
        if (checked) {
            synchronized (allItems) {
                for (BeaconEntry item : (List<BeaconEntry>) items) {
                    ids.add(((Beacon) item.first).getId());
                }
            }
        }
        setSelectedIds(ids);
    }

    public void setSelectedIds(HashSet item) {
        this.selectedIds.clear();
        this.selectedIds.addAll(item);
        notifyDataSetChanged();
    }

    /**
     * Keeps the current include or exclude mode and changes only the terms.
     */
    public void applyFilterTerms(ArrayList constraint) {
        applyFilter(constraint, excludeMatches);
    }

    public void applyFilter(ArrayList constraint, boolean exclude) {
        this.excludeMatches = exclude;
        this.filterTerms = constraint;
        // The terms are joined with commas and split again by filterItems. Null terms pass a null
        // constraint, which filterItems treats as no filter, so every beacon shows. The Filter
        // runs asynchronously, so the visible rows change later.
        getFilter().filter(filterTerms != null ? String.join(",", filterTerms) : null);
    }


    /**
     * Processed, errored, lost and waiting beacons of the mission.
     */
    public void updateCounts(int processed, int errored, int lost, int waiting) {
        this.counts = new int[]{processed, errored, lost, waiting};
        notifyDataSetChanged();
    }

    /**
     * Beacons whose firmware flash was lost show it after their state.
     */
    public void updateFlashState(HashSet ids) {
        flashLostIds.clear();
        flashLostIds.addAll(ids);
        notifyDataSetChanged();
    }

    public void setRssi(int id, int rssiValue) {
        this.rssiValues.put(id, rssiValue);
        notifyDataSetChanged();
    }

    public void bindRssi(TextView view, int id) {
        view.setVisibility(View.VISIBLE);
        if (rssiValues.containsKey(id)) {
            // Example: setRssi(7, -70) makes the row show "-70 dbm"; ids with no reading get empty
            // text.
            view.setText(rssiValues.get(id) + " dbm");
        } else {
            view.setText("");
        }
    }

    public void setVersion(int id, BluespotVersion name) {
        this.versions.put(id, name);
        notifyDataSetChanged();
    }
}
