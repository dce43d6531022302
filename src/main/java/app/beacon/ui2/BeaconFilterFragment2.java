/*
 * Sets up the beacon list's filter screen on top of the shared filter fragment. In onCreate it
 * adds four chip groups to the inherited filterGroups map: type, installed/seen, battery level and
 * battery status. When the view is created it binds a RecyclerView backed by a BeaconCardAdapter,
 * plus a search box. Search keystrokes, submits and every chip refresh are forwarded to the
 * SessionHandler set through attachHandler. That handler is read without null checks in
 * refreshSelectedChips and onResume, and is handed to the adapter in bindViews, so attachHandler
 * has to run before the view is bound.
 */
package app.beacon.ui2;

import app.beacon.SensorStatus;
import app.data.ExtendedSession;
import app.data.SessionHandler;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.BeaconCardAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

import app.beacon.TagChip;

public class BeaconFilterFragment2 extends BeaconFilterFragment implements ExtendedSession {


    /**
     * Receives the search text and filter refreshes. It is set only by attachHandler and is shared
     * by the adapter, the search callbacks, refreshSelectedChips and onResume.
     */
    private SessionHandler filterListener;

    /**
     * The chip options are shared with MacRangeFragment, and each constant carries a label string.
     * The health constants copy their label from SensorStatus.HealthLevel's toString, so the two
     * stay in step.
     */
    public enum FilterOption {

        IS_BLUESPOT("Bluespot"),				//TYPE
        IS_LISTENER("Listener"),
        IS_DONGLE("Dongle"),
        /**
         * The battery thresholds keep only the number as their label; for example, BATT_SUP_50's
         * label is "50".
         */
        BATT_SUP_20("20"),				        //BATTERY_LEVEL
        BATT_SUP_50 ("50"),
        BATT_SUP_70("70"),
        IS_INSTALLED("Installed"),				//INSTALLED STATUS
        IS_NOT_INSTALLED ("Not installed"),
        IS_SEEN ("Seen"),
        IS_NOT_SEEN ("Not seen"),
        UNKNOWN(SensorStatus.HealthLevel.UNKNOWN.toString()),                //BATTERY STATUS
        HEALTHY (SensorStatus.HealthLevel.HEALTHY.toString()),
        WARNING (SensorStatus.HealthLevel.WARNING.toString()),
        CRITICAL (SensorStatus.HealthLevel.CRITICAL.toString()),
        DEAD (SensorStatus.HealthLevel.DEAD.toString()),
        KO(SensorStatus.HealthLevel.KO.toString()),
        IS_WATCHED("Watched"),				//WATCH STATUS
        IS_NOT_WATCHED("Not Watched"),
        IS_ATTACHED("Attached"),				//ATTACHED STATUS
        IS_NOT_ATTACHED("Not Attached");

        public final String label;

        FilterOption(String label) {
            this.label = label;
        }
    }

    /**
     * Each group gets a fresh list through put, which replaces any earlier list for that
     * FilterType, so a second call rebuilds the chips instead of doubling them. Every chip is
     * built with this fragment as its owner and needs a context, which is why this runs from
     * onCreate.
     */
    private void populateFilters(){

        FilterType currentFilters;

        currentFilters = FilterType.TYPE;
        filterGroups.put(currentFilters, new ArrayList<>());
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_BLUESPOT));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_LISTENER));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_DONGLE));

        currentFilters = FilterType.INSTALLED;
        filterGroups.put(currentFilters, new ArrayList<>());
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters,FilterOption.IS_INSTALLED));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.IS_NOT_INSTALLED));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.IS_SEEN));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.IS_NOT_SEEN));

        currentFilters = FilterType.BATT_LEVEL;
        filterGroups.put(currentFilters, new ArrayList<>());
        // The battery levels are added highest first: 70, then 50, then 20.
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.BATT_SUP_70));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.BATT_SUP_50));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.BATT_SUP_20));

        currentFilters = FilterType.BATT_STATUS;
        filterGroups.put(currentFilters, new ArrayList<>());
        // The health chips follow the order of the enum, from UNKNOWN to KO.
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.UNKNOWN));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.HEALTHY));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.WARNING));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.CRITICAL));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.DEAD));
        filterGroups.get(currentFilters).add(new TagChip( getContext(), this, currentFilters, FilterOption.KO));

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The groups are filled after super.onCreate, so they exist before onCreateView binds the
        // views.
        populateFilters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ColorRes.filterList, container, false);
        bindViews(view);
        // The presenter is attached with a null first argument and this fragment's context, and
        // only when one exists.
        if(presenter != null) {
            presenter.attach(null,getContext());
        }


        return view;
    }


    /**
     * After the base class redraws the chips, the current search text is sent again through
     * onMessage. The list is then filtered by the new chip set together with the typed text.
     */
    @Override
    protected void refreshSelectedChips(){
        super.refreshSelectedChips();
        filterListener.onMessage(searchView.getQuery().toString());
        updateFilterLabel();
    }

    @Override
    public void attachHandler(SessionHandler argListener){
        filterListener = argListener;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The handler is started on every resume, so it must already be attached by then.
        filterListener.start();
    }
    @Override
    protected void collapseFilterPanel(){

        super.collapseFilterPanel();
    }

    @Override
    protected void buildFilterOptions(){
        super.buildFilterOptions();
    }

    @Override
    protected void bindViews(View targetView){
        super.bindViews(targetView);

        recyclerView = targetView.findViewById(StringRes.beaconList);

        // A vertical list. Change animations are then turned off so that updated cards redraw in
        // place; the cast assumes the list's default animator is a SimpleItemAnimator.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);


        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The adapter keeps whichever handler is set at this moment.
        adapter = new BeaconCardAdapter(filterListener);
        recyclerView.setAdapter(adapter);

        searchView = targetView.findViewById(StringRes.searchView);
        // The search field is made unfocusable and expanded, then its focus is cleared, so it
        // opens expanded without taking focus.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        //Set a listener which callback on query text change.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every change to the text is forwarded. Returning false leaves the search box's
                // default behaviour in place.
                filterListener.onNameB(query);
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // A submitted query goes to a separate handler method from keystrokes.
                filterListener.onNameD(newText);

                return false;
            }
        });
    }



}
