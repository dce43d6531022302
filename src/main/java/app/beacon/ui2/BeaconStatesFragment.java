/*
 * Lists beacon states for the configurator controller, with state filtering through a
 * multi-selection spinner and a checkbox that sets all rows at once. onViewCreated wires all views
 * and creates the BeaconListAdapter. The public update methods forward to the adapter only after
 * it exists. A parent QualityTabsFragment, given only through newInstance, enables a back button.
 * That button removes the last entry of ProgressListAdapter's shared selected list and asks the
 * parent to post its default page.
 */
package app.beacon.ui2;

import app.meltera.MelteRaController;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.BeaconListAdapter;
import app.selection.ProgressListAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.MultiSelectionSpinner;
import com.telmeno.naologger.views.ViewHost;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;

import java.util.ArrayList;
import java.util.Arrays;

public class BeaconStatesFragment extends Fragment {

    /**
     * Set only by newInstance and not kept in the arguments, so an instance the framework
     * recreates has a null parent and keeps the back button hidden.
     */
    private QualityTabsFragment parent;
    private BeaconListAdapter adapter;
    private MelteRaController selectionController;

    private MultiSelectionSpinner stateSpinner;

    private void onFilterToggled(final CompoundButton button, final boolean isChecked) {
        // The checkbox state is applied to every adapter item; the button argument is not used.
        adapter.setChecked(adapter.getItems(), isChecked);
    }

    private void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row id, not its position, is cast to int and passed to the controller.
        selectionController.onItemClicked((int) id);
    }

    private boolean onItemLongSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectionController.onItemLongClicked((int) id);
        // Returning true consumes the long press, so Android does not also report a normal click
        // for it.
        return true;
    }

    public static BeaconStatesFragment newInstance(QualityTabsFragment parentTabs)
    {
        Bundle args = new Bundle();
        BeaconStatesFragment fragment = new BeaconStatesFragment();
        fragment.parent = parentTabs;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order here is the order of the spinner entries; each entry is the enum constant's
     * toString text.
     */
    private final String[] stateNames = {
            BeaconState.NOT_APPLICABLE.toString(),
            BeaconState.PROCESSED.toString(),
            BeaconState.ERRORED.toString(),
            BeaconState.DISCONNECTED.toString(),
            BeaconState.NOT_SEEN.toString(),
            BeaconState.SEEN.toString(),
            BeaconState.CONNECTING.toString(),
            BeaconState.PROCESSING.toString(),
            BeaconState.FIRMWARE_UPGRADING.toString()
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ColorRes.fragment_beacon_states, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // On restore this returns before anything is wired, leaving adapter and
        // selectionController null, so every update method below does nothing on that instance.
        if (savedInstanceState != null) {
            return;
        }

        selectionController = ((MainView) getActivity()).getController().getBeaconManager().getConfigurator();

        AppCompatCheckBox filterCheckBox = root.findViewById(StringRes.filter_checkbox);
        // The listener reads adapter, which is assigned further down; it can do so because a check
        // change can only arrive after onViewCreated returns.
        filterCheckBox.setOnCheckedChangeListener((button, isChecked) -> onFilterToggled(button, isChecked));

        ListView listView = root.findViewById(StringRes.beacon_list);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongSelected(parent, view, position, id));
        stateSpinner = root.findViewById(StringRes.state_spinner);
        stateSpinner.setItems(new ArrayList<>(Arrays.asList(stateNames)));
        stateSpinner.setListener(new ViewHost() {
            @Override
            public Context getContext() {
                return null;
            }

            @Override
            public void onAction() {

                // The selected state names become the adapter's filter terms and are also shown
                // joined by commas, for example "PROCESSED, ERRORED".
                adapter.applyFilterTerms(stateSpinner.getSelectedItems());
                TextView selected = root.findViewById(StringRes.selected_states);
                String selectedStates = String.join(", ", stateSpinner.getSelectedItems());
                selected.setText(selectedStates);
            }
        });

        adapter = new BeaconListAdapter(selectionController);
        listView.setAdapter(adapter);

        root.findViewById(StringRes.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(parent != null)
                {
                    // Removes the most recently added entry of the shared static selected list
                    // before the parent posts the swap back to its default page.
                    ProgressListAdapter.getSelectedList().remove(ProgressListAdapter.getSelectedList().size() - 1);
                    parent.scheduleDefaultPage();
                }
            }
        });

        // The back button is shown only when a parent was supplied.
        if(parent != null)
            root.findViewById(StringRes.back_button).setVisibility(View.VISIBLE);

    }

    /**
     * All update methods here are no-ops until onViewCreated has created the adapter.
     */
    public void updateBeaconCounts(final int processed, final int errored, final int lost, final int waiting) {
        if (adapter != null) {
            adapter.updateCounts(processed, errored, lost, waiting);
        }
    }

    public void refreshBeaconStates()
    {
        if (adapter != null) {
            // Pulls a fresh state list from the controller rather than taking it as a parameter.
            adapter.updateBeacons(selectionController.getBeaconStates());
        }
    }


    public void updateProgress(final int position, final int progress)
    {
        if (adapter != null) {
            // The progress value is stored through setRssi for the row at that position.
            adapter.setRssi(position, progress);
        }

    }

    public void updateVersion(final int position, final BluespotVersion version)
    {
        if (adapter != null) {
            adapter.setVersion(position, version);
        }
    }


    public void refreshFlashState() {
        if (adapter != null) {
            // Reads the current flash state from the controller and hands it to the adapter.
            adapter.updateFlashState(selectionController.getFlashState());
        }
    }

}
