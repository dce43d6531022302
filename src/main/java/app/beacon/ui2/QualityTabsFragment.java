/*
 * Hosts a ViewPager2 with a TabLayout: page 0 shows overall progress, and page 1 starts as a box
 * list. That second slot, or whichever page is current, can be swapped for a sample tag list or a
 * beacon states page. The public schedule methods post these swaps to the pager's queue, so they
 * run after the current UI work. Other public methods push data and events into whichever child
 * fragments exist. The sampleSelected flag decides whether updateData reorders the sample list.
 * The controller must be set through setPresenter before a default page is selected or setProgress
 * runs.
 */
package app.beacon.ui2;

import app.beacon.Device;
import app.beacon.ui.TagBoxAdapter;
import app.data.ChannelHub;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.TabFragmentAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.BluespotVersion;

import java.util.ArrayList;
import java.util.List;

public class QualityTabsFragment<H extends Device> extends Fragment {
    private TabFragmentAdapter pagerAdapter;
    private ProgressFragment overallFragment;
    private BoxListFragment listFragment;
    private BeaconStatesFragment beaconsFragment;
    private TagListFragment sampleFragment;

    private ChannelHub callback;
    public TagBoxAdapter controller;

    private ViewPager2 pager;

    /**
     * True while the sample page is meant to receive tag updates from updateData; it is set by the
     * sample-page methods and the tab listener, and cleared by selectDefaultPage.
     */
    private boolean sampleSelected = false;

    /**
     * Adds only two pages. The sample fragment is created here with an empty tag list, but not
     * added, so selectDefaultPage and selectPage can put it in slot 1 later.
     */
    private void setupTabs(final ViewPager2 pager) {
        pagerAdapter = new TabFragmentAdapter(getActivity());
        overallFragment = ProgressFragment.newInstance();
        pagerAdapter.addFragment(overallFragment, "Overall progress");
        listFragment = BoxListFragment.newInstance(this);
        pagerAdapter.addFragment(listFragment, "List");
        sampleFragment = TagListFragment.newInstance(this, "Sample");
        sampleFragment.setTags(new ArrayList<>());
        pager.setAdapter(pagerAdapter);
    }

    private void configureTab(final TabLayout.Tab tab, final int position) {
        tab.setText(pagerAdapter.getTitle(position));
    }

    private void selectDefaultPage() {
        sampleSelected = false;
        // Clears sampleSelected even when sampling mode puts the sample fragment back, so
        // updateData stops reordering its tags until the flag is set again.
        pagerAdapter.replaceFragment(1, controller.getController().isInSamplingMode() ? sampleFragment : listFragment);
    }

    private void showSamplePage(List devices) {
        sampleSelected = true;
        // A new sample fragment replaces the old one, so later updateData calls reach the list
        // that is shown.
        sampleFragment = TagListFragment.newInstance(this, "Sample");
        sampleFragment.setTags(devices);
        pagerAdapter.replaceFragment(1, sampleFragment);
    }

    private void replaceBeaconPage() {
        // Replaces the page that is currently shown, not a fixed slot. The configurator index is
        // reset to 0 before the new states page is created.
        final int index = pager.getCurrentItem();
        ((MainView) getActivity()).getController().getBeaconManager().getConfigurator().setCurrentIndex(0);
        // Kept in beaconsFragment so that onScanned, onRssiChanged, onVersion and onFlashLost can
        // forward to it.
        beaconsFragment = BeaconStatesFragment.newInstance(this);
        pagerAdapter.replaceFragment(index, beaconsFragment);
    }

    private void showSampleOf(String title, List devices) {
        sampleSelected = true;
        final int index = pager.getCurrentItem();
        sampleFragment = TagListFragment.newInstance(this, title);
        sampleFragment.setTags(devices);
        pagerAdapter.replaceFragment(index, sampleFragment);
    }

    public void scheduleSampleOf(String title, List devices)
    {
        // These posting methods need onCreateView to have run, because pager is assigned there.
        pager.post(() -> showSampleOf(title, devices));
    }

    public void scheduleDefaultPage() {
        pager.post(this::selectDefaultPage);
    }

    public void setItems(List devices) {
        pager.post(() -> showSamplePage(devices));
    }

    public void scheduleBeaconPage() {
        pager.post(this::replaceBeaconPage);
    }

    public void onScanned() {
        Log.restricted(getClass().getSimpleName(), "[QC] QualityTabsFragment >> updateBeaconsState");

        if (beaconsFragment != null) {

            beaconsFragment.refreshBeaconStates();
        }
    }

    public void setListEnabled()
    {
        if (listFragment != null)
            listFragment.updateView(true);
    }

    /**
     * Tags reach the sample page only while sampleSelected is true. An exception from one step
     * is logged and the other steps still run.
     */
    public void updateData(List boxes, List activeTags) {
        // For example, with sampleSelected false only the progress and box list steps do work; a
        // failure in the progress step is logged and the list still gets the boxes.
        try {
            if (sampleSelected && sampleFragment != null) {
                sampleFragment.reorderTags(activeTags);
            }
        } catch (final Exception exception) {
            Log.restricted(getClass().getSimpleName(), "[QC] updateData sample >> " + exception);
        }

        try {
            overallFragment.updateProgress();
        } catch (final Exception exception) {
            Log.restricted(getClass().getSimpleName(), "[QC] updateData progress >> " + exception);
        }

        try {
            if (listFragment != null) {
                listFragment.submitBoxes(boxes);
            }
        } catch (final Exception exception) {
            Log.restricted(getClass().getSimpleName(), "[QC] updateData list >> " + exception);
        }
    }

    public void refreshProgress() {
        if (overallFragment != null) {
            overallFragment.refreshState();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View resultView = inflater.inflate(ColorRes.fragment_quality_tabs, container, false);
        pager = resultView.findViewById(StringRes.view_pager);
        pager.setVisibility(View.VISIBLE);
        setupTabs(pager);
        TabLayout tabLayout = resultView.findViewById(StringRes.tab_layout);
        // The mediator names each tab from the pager adapter's title for that position.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, this::configureTab);
        tabLayoutMediator.attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            // Only leaving the tab at position 1 matters here (the library's unselect callback).
            // If sampling is running, sampleSelected is set so the next updateData feeds the
            // sample list.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getPosition() == 1) {
                    // The activity must be a MainView; the check uses the mission manager's
                    // isActive state.
                    if (((MainView) QualityTabsFragment.this.getActivity()).getController().getMissionManager().isActive()) {

                        sampleSelected = true;
                    }
                }
            }

        });

        return resultView;
    }

    public LinearLayoutManager getListLayoutManager() {
        // Returns null until setupTabs has created the list fragment.
        return listFragment != null ? listFragment.getListLayoutManager() : null;
    }

    public ChannelHub getCallback() {
        return callback;
    }

    public void refresh() {
        if (overallFragment != null)
            overallFragment.refreshState();

        if (listFragment != null)
            listFragment.notifyAdapter();
    }

    public void setProgress(final int index)
    {
        Log.restricted(getClass().getSimpleName(), "[QC] onBeaconProcessed >> id: " + index);

        // Uses the controller set through setPresenter to activate the device with this index; it
        // fails if setPresenter was never called.
        controller.getController().activateDevice(index);
    }
    public void onRssiChanged(final int index, final int progress)
    {
       if (beaconsFragment != null)
           beaconsFragment.updateProgress(index,progress);
    }
    public void onVersion(final int index, final BluespotVersion version)
    {
        Log.restricted(getClass().getSimpleName(), "[QC] QualityTabsFragment >> onBeaconVersion");

        if (beaconsFragment != null)
            beaconsFragment.updateVersion(index, version);
    }

    public void selectPage(final boolean sampleSelected) {
        // Runs at once rather than being posted, and leaves sampleSelected unchanged.
        pagerAdapter.replaceFragment(1, sampleSelected? sampleFragment : listFragment);
    }

    public void onFlashLost() {
        Log.restricted(getClass().getSimpleName(), "[QC] QualityTabsFragment >> onFlashLost");
        if (beaconsFragment != null) {
            beaconsFragment.refreshFlashState();
        }
    }
    public void reset()
    {
        // The page swap is posted and runs later, while the move to page 0 and the emptying of the
        // sample tags happen at once.
        scheduleDefaultPage();
        pager.setCurrentItem(0);
        if (sampleFragment != null)
        {
            sampleFragment.setTags(new ArrayList<>());
        }
    }

    public void clearSelection() {
        // Same as reset: restores the default page, shows page 0 and empties the sample list.
        reset();
    }

    public void setCallback(final ChannelHub callback) {
        this.callback = callback;
    }

    public void setPresenter(final TagBoxAdapter controller) {
        this.controller = controller;
    }
}
