/*
 * Shows a modal list of the mission states held by the beacon manager's configurator and lets the
 * user pick one. A row click only records the choice. Confirm passes it to the configurator and
 * closes the dialog, or shows a toast if nothing was picked. Cancel switches the configurator to
 * its default mode and closes the dialog.
 */
package app.beacon.ui2;

import app.res.StringRes;
import app.res.ColorRes;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telmeno.naologger.views.MainView;

import app.meltera.MelteRaController;
import app.selection.MissionAdapter;
import app.json.ToastHelper;

public class MissionPickerDialog extends DialogFragment {

  private ListView missionList;
  private MissionAdapter missionAdapter;
  private Button cancelButton;
  private Button confirmButton;
  private MelteRaController missionController;
  /**
   * Holds -1 until a row is clicked; confirm treats -1 as no choice.
   */
  int selectedPosition = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainView activity = (MainView) this.getActivity();
    // The hosting activity must be a MainView; the controller is fetched once here and used by
    // every handler below.
    missionController = activity.getController().getBeaconManager().getConfigurator();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(false);
    // Together with the line above, this blocks both outside touches and the back key, so the
    // dialog closes only through the cancel or confirm buttons.
    setCancelable(false);
    View view = inflater.inflate(ColorRes.missionPickerDialog, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    missionList = view.findViewById(StringRes.missionList);
    missionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        view.setSelected(true);
        // Stores the adapter's row id rather than the position, cast to int; that id is what
        // confirm later passes to selectMission.
        selectedPosition = (int) id;
      }
    });
    missionAdapter = new MissionAdapter(getActivity().getApplicationContext(),
        ColorRes.missionListItem, missionController.getMissionStates());
    missionList.setAdapter(missionAdapter);

    cancelButton = view
        .findViewById(StringRes.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        missionController.switchToDefaultMode();
        getDialog().dismiss();
      }
    });

    confirmButton = view
        .findViewById(StringRes.confirmButton);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses only after a mission has been selected.
        if (selectedPosition != -1) {
          missionController.selectMission(selectedPosition);
          getDialog().dismiss();
        } else {
          ToastHelper.show(v.getContext().getApplicationContext(),
              "No mission selected", Toast.LENGTH_SHORT);
        }
      }
    });
  }
}
