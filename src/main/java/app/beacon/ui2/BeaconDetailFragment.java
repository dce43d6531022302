/*
 * Shows one beacon's details in a dialog with no title bar. newInstance stores a list position in
 * the arguments. On a fresh creation only, onViewCreated gets the configurator from the host
 * activity's controller and reads the beacon at that position in the configurator's beacon-state
 * list. It fills the MAC, BABID and label texts, then looks up the beacon's configuration by id.
 * That configuration either names a firmware upgrade or fills the attribute list.
 */
package app.beacon.ui2;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.meltera.MelteRaController;
import app.selection.AttributeAdapter;

import util.BeaconEntry;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;

public class BeaconDetailFragment extends DialogFragment {
    private TextView macText;
    private TextView babidText ;
    private TextView labelText ;
    private TextView firmwareText ;
    private ListView attributeList;
    private MelteRaController beaconPresenter;
    public BeaconDetailFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * beaconIndex is a position in the configurator's getBeaconStates() list, not a beacon id.
     * onViewCreated reads it back with -1 as the default.
     */
    public static BeaconDetailFragment newInstance(int beaconIndex) {
        BeaconDetailFragment fragment = new BeaconDetailFragment();
        Bundle args = new Bundle();
        args.putInt("beacon_index", beaconIndex);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is non-null only when the fragment is shown as a dialog, so this call
        // assumes show() was used.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for the fragment
        return inflater.inflate(R.layout.beacon_detail, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore, the view fields and beaconPresenter are never assigned, so the dialog
        // keeps whatever the restored views hold.
        if (savedInstanceState != null) {
            // skip setup when restored from a saved state
            return;
        }
        // get controller references
        this.beaconPresenter = ((MainView)getActivity()).getController().getBeaconManager().getConfigurator();
        // get the text view refs
        macText = view.findViewById(R.id.dev_mac);
        babidText  = view.findViewById(R.id.dev_babid);
        labelText  = view.findViewById(R.id.dev_label);
        firmwareText  = view.findViewById(R.id.firmware_name);
        // -1 is both the "no argument" default and a skip marker. With it, every text stays as
        // laid out.
        int index = getArguments().getInt("beacon_index", -1);
        if (index != -1) {
            // Update the details with the beacon data
            Beacon beacon = (Beacon) ((BeaconEntry) beaconPresenter.getBeaconStates().get(index)).first ;
            BeaconState status = (BeaconState) ((BeaconEntry) beaconPresenter.getBeaconStates().get(index)).second ;
            // Update the details with the beacon data
            macText.setText("MAC: " + beacon.getMacAddress());
            babidText.setText("BABID: " +beacon.getFactoryBabid());
            labelText.setText("Label: " + beacon.getLabel()) ;
            // prepare attributes
            attributeList = view.findViewById(R.id.attr_list);
            // get beacon configuration
            BeaconConfiguration configuration = beaconPresenter.getBeaconConfiguration(beacon.getId());
            // populate
            if(configuration != null) {
                // A nonzero firmware id shows only the upgrade name and leaves the attribute list
                // without an adapter. A zero id lists the attribute set instead. A null
                // configuration leaves both empty.
                if (configuration.getFirmwareId() != 0) {
                   firmwareText.setText("Firmware upgrade name: "+configuration.getName());
                }
                else {
                    AttributeAdapter attrAdapter = new AttributeAdapter(getActivity().getApplicationContext(), R.layout.attribute_item, configuration.getAttributeSet());
                    // Assign adapter to ListView
                    attributeList.setAdapter(attrAdapter);
                }
            }
        }
    }
}
