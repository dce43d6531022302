/*
 * Filter screen for picking MAC addresses. In onCreate it adds watch and attached chip groups, and
 * in bindViews it binds a MacRangeAdapter list and a search box that forward to the StreamHandler
 * set through attachIdentity. Addresses given to setLabel are stored in selectedMacs and shown as
 * checked, removable chips, which are rebuilt on the main thread. getSnapshot adds the checked MAC
 * chips to the base filters under MAC_RANGE, while reset and commit clear or apply the adapter's
 * items. attachIdentity must run before bindViews and onResume, because both read presenter2.
 */
package app.beacon.ui2;

import app.beacon.TagChip;
import app.beacon.ui2.BeaconFilterFragment2.FilterOption;
import app.data.MutableSession;
import app.data.StreamHandler;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.MacRangeAdapter;
import app.concurrent.Executors2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MacRangeFragment extends BeaconFilterFragment implements MutableSession {

    /**
     * A raw set of address strings, so adding the same address twice keeps one entry. Closing a
     * chip removes its text from the set.
     */
    private final HashSet selectedMacs = new HashSet();
    private StreamHandler presenter2;

        @Override
    protected void bindViews(View targetView){
        super.bindViews(targetView);

        recyclerView = targetView.findViewById(StringRes.beaconList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);


        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The adapter keeps whatever presenter2 holds when the views are bound.
        adapter = new MacRangeAdapter(presenter2);
        recyclerView.setAdapter((MacRangeAdapter) adapter);

        searchView = targetView.findViewById(StringRes.searchView);
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        //Set a listener which callback on query text change.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                presenter2.onStreamB(query);
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String newText) {
                presenter2.onStreamD(newText);

                return false;
            }
        });
        // Once the list and search box are wired, the inherited presenter is told that the views
        // are ready.
        presenter.onViewsBound();
    }

    /**
     * setLabel calls this, so each added address triggers a full rebuild of the chips.
     */
    @Override
    protected void refreshSelectedChips(){
        // rebuilds the MAC chips on the UI thread
        Executors2.getInstance().mainThread().execute(new Runnable() {
            public void run() {
                populateMacChips();

            }
        });
    }

    @Override
    public void onChipClosed(TagChip chip){
        // The address is dropped before the base handling runs, so a later rebuild does not bring
        // the chip back.
        selectedMacs.remove(chip.getText().toString());
        super.onChipClosed(chip);
    }

    /**
     * Runs the base refresh first, then appends one checked, removable MAC_RANGE chip for each
     * stored address. Because the addresses come from a HashSet, the chips do not follow the order
     * in which they were added. Finally it updates the label and notifies the presenter.
     */
    void populateMacChips() {
        super.refreshSelectedChips();
        for(Iterator macIt = selectedMacs.iterator(); macIt.hasNext();) {
            String macAdr = (macIt.next()).toString();
            TagChip chip = new TagChip(getContext(),  this, FilterType.MAC_RANGE, macAdr);
            chip.setChecked(true);
            chip.setRemovable(true);
            selectedChips.addView(chip);
        }


        updateFilterLabel();
        presenter.onChipsRefreshed();
    }

    /**
     * Starts from the base map and walks selectedChips from last to first, adding each checked
     * MAC_RANGE chip to a single list stored under MAC_RANGE. For example, checked chips A then B
     * give [B, A]. If no MAC chip is checked, this method adds no MAC_RANGE entry.
     */
    @Override
    public Map getSnapshot(){

        Map filters = super.getSnapshot();
        int nI = selectedChips.getChildCount();
        // Every checked MAC chip goes into the MAC_RANGE entry.
        ArrayList macChips = new ArrayList();
        for(int i = nI - 1; i >= 0; i--) {

            TagChip chip = (TagChip) selectedChips.getChildAt(i);
            if(chip != null) {

                // The chip's data pair holds its FilterType first, which is compared by identity
                // with the enum constant.
                Object currentFilter = chip.getChipData().first;
                if(currentFilter == FilterType.MAC_RANGE ){
                    if(chip.isChecked()) {
                        macChips.add(chip);
                        filters.put(FilterType.MAC_RANGE, macChips);
                    }
                }
            }
        }

        return  filters;
    }

    /**
     * These are separate groups from BeaconFilterFragment2's and use the same put-then-add
     * pattern.
     */
    private void populateFilters(){

        FilterType currentFilters;

        currentFilters = FilterType.WATCH_STATUS;
        filterGroups.put(currentFilters, new ArrayList<>());
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_WATCHED));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_NOT_WATCHED));

        currentFilters = FilterType.ATTACHED_STATUS;
        filterGroups.put(currentFilters, new ArrayList<>());
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_ATTACHED));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.IS_NOT_ATTACHED));

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        populateFilters();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike BeaconFilterFragment2, this does not attach the presenter here.
        View view = inflater.inflate(ColorRes.filterList, container, false);
        bindViews(view);


        return view;
    }

    public void reset(){
        ((MacRangeAdapter) adapter).clearItems();
    }

    @Override
    public void onResume(){
        super.onResume();
        presenter2.start();
    }

    @Override
    public void commit(){
       ((MacRangeAdapter) adapter).applyItems();
    }


    /**
     * True once any address has been added and has not since been removed by closing its chip.
     */
    public boolean isDirty(){
        return !selectedMacs.isEmpty();
    }

    /**
     * Each call stores the address and schedules a chip rebuild.
     */
    public void setLabel(String label) {
        selectedMacs.add(label);
        refreshSelectedChips();
    }


    @Override
    public void attachIdentity(StreamHandler argSrc){
        presenter2 = argSrc;
    }
}
