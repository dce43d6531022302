/*
 * Panel for entering a beacon's label. On a fresh creation only, onViewCreated fetches the
 * BluespotController from the hosting MainView, binds the two text views and three buttons, and
 * sets the default hint. The buttons forward to the controller: scan forces an unlock, confirm
 * confirms the selected beacon, and reset clears the selection. setInstructions and setSingleScan
 * use the text views directly, so they need onViewCreated to have run without saved state.
 */
package app.beacon.ui2;

import app.res.ColorRes;
import app.res.StringRes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmeno.naologger.views.MainView;

import app.meltera.BluespotController;

public class LabelInputFragment extends Fragment {

    /**
     * Fetched in onViewCreated; each button checks that it is not null before using it.
     */
    private BluespotController controller;
    private TextView hintText;
    private TextView labelText;
    private Button scanButton;
    private Button confirmButton;
    private Button resetButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ColorRes.labelInput, container, false);
        return view;
    }

    /**
     * An empty string keeps the current text. A null argument throws, because equals is called on
     * it.
     */
    public void setInstructions(String text, String hint){
        if(!text.equals("")) labelText.setText(text);
        if(!hint.equals("")) hintText.setText(hint);
    }

    /**
     * Shows or hides the scan button and adds or strips a fixed sentence at the end of the hint.
     * The contains check keeps repeated true calls from appending the sentence twice. A false call
     * removes every copy of it with replace.
     */
    public void setSingleScan(boolean allowDirectInput){
        if(scanButton != null) scanButton.setVisibility(allowDirectInput ? View.VISIBLE : View.INVISIBLE);
        String permitForce = "";
        if(allowDirectInput){
            if(!hintText.getText().toString().contains(" If the label is not accessible, you can force the unlocking of the beacon (not recommended).")){
                permitForce = " If the label is not accessible, you can force the unlocking of the beacon (not recommended).";
                hintText.setText(String.format("%s%s", hintText.getText().toString(), permitForce));
            }
        } else {
            hintText.setText(hintText.getText().toString().replace(" If the label is not accessible, you can force the unlocking of the beacon (not recommended).", ""));
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the fragment is restored from saved state, nothing is bound and the controller and
        // all view fields stay null.
        if (savedInstanceState != null) {
        } else {

            // The cast requires the host activity to be a MainView.
            controller = ((MainView)getActivity()).getController().getBeaconManager();
            labelText = (TextView) view.findViewById(StringRes.labelText);

            hintText = (TextView) view.findViewById(StringRes.hintText);
            // This default hint is the text that setSingleScan later extends or trims.
            hintText.setText("Scan the label of the beacon using the barcode icon" +
                    ", or type the label manually in the text box above.");
            scanButton = (Button) view.findViewById(StringRes.scanButton);
            scanButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This button is the one setSingleScan shows or hides.
                    if(controller != null) controller.forceUnlock(true);
                }

            });

            confirmButton = (Button) view.findViewById(StringRes.confirmButton);
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(controller != null) {
                        // The controller is refreshed first. Then the selected beacon, if there is
                        // one, is confirmed and set again as the selection.
                        controller.refreshAfterAction();
                        if(controller.getSelectedBeacon() != null){
                            controller.getSelectedBeacon().confirm();
                            controller.setSelectedBeacon(controller.getSelectedBeacon());
                        }

                    }
                }
            });

            resetButton = (Button) view.findViewById(StringRes.resetButton);
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(controller != null){
                        // Reset goes through the controller's own view, not through this fragment.
                        controller.getView().resetSelection();
                    }
                }
            });

        }

        }

    }
