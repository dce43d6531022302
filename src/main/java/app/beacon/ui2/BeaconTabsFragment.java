package app.beacon.ui2;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telmeno.naologger.views.MainView;

import app.meltera.BluespotController;
import app.beacon.BeaconDevice;
import app.selection.TabPagerAdapter;
import app.concurrent.Executors2;

import java.util.Objects;

/**
 * Tabbed dialog for one device, or for all installed devices in bulk mode. It forwards action
 * results and telemetry to its pages.
 */
public class BeaconTabsFragment extends DialogFragment {
    private BluespotController beaconPresenter;
    private BeaconItemsFragment actionsFragment;
    private BeaconDetailFragment2 infoFragment;
    private BeaconLogFragment telemetryFragment;

    /**
     * Pages are added in the order Actions, Infos, Telemetry. Actions appears only when the mode
     * name is exactly "Infra. Install". Bulk mode adds only Actions, so in other modes its pager
     * has no pages.
     */
    private void setupPages(ViewPager viewPager, boolean showLog) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        if (Objects.equals(beaconPresenter.getHost().getConfig().getModeName(), "Infra. Install")) {
            // add beacon actions page
            adapter.addFragment(actionsFragment = BeaconItemsFragment.newInstance(getBeaconIndex(), isBulkMode()), "Actions");
        }
        if(!isBulkMode()) {
            // add beacon details fragment
            adapter.addFragment(infoFragment = BeaconDetailFragment2.newInstance(getBeaconIndex()), "Infos");
            // activate extra page
            if (showLog) {
                // Adding the Telemetry Fragment
                adapter.addFragment(telemetryFragment = BeaconLogFragment.newInstance(getBeaconIndex()), "Telemetry");
            }
        }
        viewPager.setAdapter(adapter);
    }
    /**
     * false when the flag is missing from the arguments.
     */
    private boolean isBulkMode() {
        return getArguments().getBoolean("bulkActionsRequested", false);
    }
    private void forwardActionResult(String title, String message) {
        // Forward the result to the info fragment if it's available
        if (infoFragment != null && infoFragment.getView() != null) {
            infoFragment.showBeaconInfo(title, message);
        }
    }
    private void forwardTelemetry(String log) {
        // Forward the log to the telemetry fragment if it's available
        if (telemetryFragment != null && telemetryFragment.getView() != null) {
            telemetryFragment.showLog(log);
        }
    }
    public static BeaconTabsFragment newInstance(int number, boolean bulkActionsRequested) {
        BeaconTabsFragment fragment = new BeaconTabsFragment();
        Bundle args = new Bundle();
        args.putInt("number", number);
        args.putBoolean("bulkActionsRequested", bulkActionsRequested);
        fragment.setArguments(args);
        return fragment;
    }

    public void setValue(String log) {
        // Forwarding runs on the main thread, whatever thread the caller is on.
        Executors2.getInstance().mainThread().execute(() -> forwardTelemetry(log));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // get beacon presenter
        this.beaconPresenter = ((MainView)getActivity()).getController().getBeaconManager();
        // Inflating the layout with ViewPagerView
        View rootView = inflater.inflate(R.layout.beacon_tabs, container, false);
        // check for bulk actions are requested
        if(isBulkMode()) {
            // use this layout
            ViewPager viewPager = rootView.findViewById(R.id.viewpager);
            // setup pages
            setupPages(viewPager, false);
            // Use TabLayout to manage the tabs
            TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
            // Bulk mode never shows the telemetry page, and the title shows the installed count.
            tabLayout.setupWithViewPager(viewPager);
            // Set the dialog title
            getDialog().setTitle("Bulk actions on " + beaconPresenter.getInstalledCount() + " devices");
        }
        else {
            // get the beacon reference
            BeaconDevice beaconDevice = beaconPresenter.getBeaconList().findById(getBeaconIndex());
            //  use this layout
            ViewPager viewPager = rootView.findViewById(R.id.viewpager);
            // setup pages
            setupPages(viewPager, beaconDevice.hasTelemetry());
            // Use TabLayout to manage the tabs
            TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
            // The title falls back to the device id when the name is null or empty.
            tabLayout.setupWithViewPager(viewPager);
            // get the device title/name
            String title = (beaconDevice.getName() == null || beaconDevice.getName().isEmpty()) ? String.valueOf(beaconDevice.getId()) : beaconDevice.getName();
            // Set the dialog title
            getDialog().setTitle(title);
         }
        return rootView;
    }

    public int getBeaconIndex() {
        // Returns 0 if "number" is missing from the arguments.
        return getArguments().getInt("number");
    }
    public void setStatus(String action, String result) {
        Executors2.getInstance().mainThread().execute(() -> forwardActionResult(action, result));
    }
 }
