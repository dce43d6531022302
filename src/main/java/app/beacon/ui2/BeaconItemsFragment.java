/*
 * Lists actions in a ListView in one of two modes, chosen by the "bulkActionsRequested" argument.
 * In bulk mode it lists the controller's bulk actions; otherwise it lists the actions of the
 * beacon whose id is the "number" argument. A tap first dismisses the panel, then passes the
 * chosen NamedHandler to the controller. Bulk mode passes it through onActionSelected; single mode
 * sets it on the device and then calls startAction or finishAction.
 */
package app.beacon.ui2;

import app.beacon.BeaconDevice;
import app.beacon.NamedHandler;
import app.meltera.BluespotController;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.ItemAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.telmeno.naologger.views.MainView;

public class BeaconItemsFragment extends Fragment {

    /**
     * Defaults to false when the key is missing, which gives the single-beacon list.
     */
    private boolean isBulkActionsRequested() {
        return getArguments().getBoolean("bulkActionsRequested", false);
    }

    BluespotController controller;

    /**
     * Both values go into the arguments bundle, so the mode and the beacon number survive
     * recreation.
     */
    public static BeaconItemsFragment newInstance(final int beaconNumber, final boolean requestBulkActions) {
        BeaconItemsFragment f = new BeaconItemsFragment();
        Bundle args = new Bundle();
        args.putInt("number", beaconNumber);
        args.putBoolean("bulkActionsRequested", requestBulkActions);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Obtained before the adapters are built, because both modes read their items from this
        // controller.
        controller = ((MainView) getActivity()).getController().getBeaconManager();

        View view = inflater.inflate(ColorRes.fragment_beacon_items, container, false);
        ListView listView = (ListView) view.findViewById(StringRes.item_list);

        if (isBulkActionsRequested()) {

            final ItemAdapter bulkAdapter = new ItemAdapter(getContext(), controller.getBulkActions());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    // In both modes the panel is dismissed before the action is handed over.
                    controller.getView().dismissPanel();
                    controller.onActionSelected(((NamedHandler) bulkAdapter.getItem(i)));

                }
            });
            listView.setAdapter(bulkAdapter);
        } else {

            // An unknown beacon number gives an empty list, so no clicks can reach the listener
            // below.
            BeaconDevice device = controller.getBeaconList().findById(getNumber());
            final ItemAdapter itemAdapter = new ItemAdapter(getContext(), device != null ? device.getActions() : new java.util.ArrayList());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    controller.getView().dismissPanel();

                    if (device != null) {
                        device.setAction((NamedHandler) itemAdapter.getItem(i));
                    }
                    // The item's isReady() decides the next step: ready actions start through
                    // startAction, and all others go to finishAction.
                    if (((NamedHandler) itemAdapter.getItem(i)).isReady()) {
                        controller.startAction();
                    }
                    else{
                        controller.finishAction();
                    }

                }
            });
            listView.setAdapter(itemAdapter);

        }
        return view;
    }

    /**
     * Reads the "number" argument that newInstance wrote; it is also used to find the device.
     */
    public int getNumber() {
        return getArguments().getInt("number");
    }

}
