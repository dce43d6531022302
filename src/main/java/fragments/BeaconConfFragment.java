/*
 * Screen for a beacon configuration mission, driven by the MelteRaController taken from MainView's
 * beacon manager. The start button toggles the mission and the stop icon shows its progress. A
 * status line shows the mission state and start time, and two bars show the processed and failed
 * counts against the total number of beacons. The connection, configuration, scan and reset events
 * all go through refreshAll. The DFU, RSSI and version events write to the detail line. The
 * mission and views are set only in onViewCreated when there is no saved state, so until then the
 * updates skip their work.
 */
package fragments;

import app.meltera.MelteRaController;
import app.res.ColorRes;
import app.res.StringRes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.MissionState;

public class BeaconConfFragment extends Fragment {

    private MelteRaController mission;
    private TextView statusText;
    private Button startButton;
    private TextView globalText;
    private ProgressBar globalProgress;
    private TextView failedText;
  private ProgressBar failedProgress;
  private TextView detailText;
  private TextView infoText;
  private ImageButton stopButton;

  /**
   * NON_EXECUTED or STOPPED shows START and COMPLETED shows FORCE START, both with the stop icon
   * visible. Any other state shows STOP and hides the icon.
   */
  private void updateStartButton(){
    MissionState selectedState = mission.getSelectedMissionState();
    if(selectedState == MissionState.NON_EXECUTED || selectedState == MissionState.STOPPED ){
      startButton.setText("START");
      stopButton.setVisibility(View.VISIBLE);
    } else if(selectedState == MissionState.COMPLETED ){
      startButton.setText("FORCE START");
      stopButton.setVisibility(View.VISIBLE);
    } else {
      startButton.setText("STOP");
      stopButton.setVisibility(View.INVISIBLE);
    }
  }

  public static BeaconConfFragment newInstance() {
    BeaconConfFragment fragment = new BeaconConfFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    return inflater.inflate(ColorRes.mission, container, false);
  }

  @Override
  public void onHiddenChanged(boolean argHidden){
    Log.alwaysWarn(getClass().getSimpleName(),"hidden: " + argHidden);
  }

  @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
        } else {
          // The cast requires the host activity to be a MainView.
          mission =((MainView) getActivity()).getController().getBeaconManager().getConfigurator();

          startButton = (Button) view.findViewById(StringRes.startButton);
          startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              mission.toggleMission();
            }
          });

          stopButton = (ImageButton) view.findViewById(StringRes.stopButton);
          stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              mission.showProgress();
            }
          });
          // Both buttons are bound by this point, which updateStartButton needs.
          updateStartButton();

          statusText = (TextView) view.findViewById(StringRes.statusText);

          detailText = (TextView) view.findViewById(StringRes.detailText);
          globalText = (TextView) view.findViewById(StringRes.globalText);
          infoText = (TextView) view.findViewById(StringRes.infoText);

          globalProgress = (ProgressBar) view.findViewById(StringRes.globalProgress);
          updateGlobalProgress();

          failedText = (TextView) view.findViewById(StringRes.failedText);
          failedProgress = (ProgressBar) view.findViewById(StringRes.failedProgress);
          updateFailedProgress();
          refreshStatus();
        }
    }

  /**
   * RESTART calls startMission(true) and CONTINUE calls startMission(false). Any other way of
   * closing the dialog starts nothing.
   */
  public void showRestartDialog(){
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton){
        switch(whichButton) {
          case DialogInterface.BUTTON_POSITIVE:
            mission.startMission(true);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            mission.startMission(false);
            break;
        }
      }
    };

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

      dialogBuilder.setMessage("Restart mission and reprocess all beacons ?")
              .setPositiveButton("RESTART",dialogListener)
              .setNegativeButton("CONTINUE",dialogListener);

      dialogBuilder.show();


  }

  public void refreshStatus(){
    if(mission != null) {

      MissionState state = mission.getSelectedMissionState();
      // Underscores in the state's text become spaces; for example, a state printed as
      // NON_EXECUTED shows as "NON EXECUTED". The start time goes on a second line.
      statusText.setText(state.toString().replaceAll( "_", " ") + "\n" + mission.getStartTime());
      updateStartButton();

      // stopMission is called on every refresh that finds the mission COMPLETED.
      if(state == MissionState.COMPLETED) mission.stopMission();
    }
  }

  public void updateFailedProgress(){
    if(failedProgress != null && mission != null){
      // For example, 10 beacons with 3 errored give a bar of 3 out of 10 and the text "Number
      // failed: 3/10".
      int total = mission.getBeaconStates().size();
      int failedCount = mission.countErrored();
      failedProgress.setMax(total);
      failedProgress.setProgress(failedCount);
      failedText.setText("Number failed: " + failedCount + "/" + total);
    }
  }

  public void updateGlobalProgress(){
    if(globalProgress != null && mission!= null){
      int total = mission.getBeaconStates().size();
      int processed = mission.countProcessed();
      globalProgress.setMax(total);
      globalProgress.setProgress(processed);
      globalText.setText("Global progression: " + processed +" processed" + " /"+ total);
      // With 10 of 10 processed the button is refreshed. With 0 beacons it is not, because total
      // is 0.
      if(total != 0 && processed == total) updateStartButton();
    }
  }

  /**
   * Sends the mission's beacon reports before the site is synchronised.
   */
  public void prepareSync() {
    if (mission != null) mission.sendReports();
  }

  // The configuration service's beacon events: each one redraws the mission state and its two
  // progress bars; the messages and the current beacon's figures go to the info and detail lines.
  private void refreshAll() {
    // statusText is null until onViewCreated binds it, and it stays null after a restore, so
    // nothing is redrawn in either case.
    if (statusText == null) return;
    refreshStatus();
    updateGlobalProgress();
    updateFailedProgress();
  }

  public void onConnected() {
    refreshAll();
  }

  public void onDisconnected() {
    refreshAll();
  }

  public void onConfigured() {
    refreshAll();
  }

  public void onUnlocked() {
    refreshAll();
  }

  public void onScanned() {
    refreshAll();
  }

  public void showStatus(String status) {
    // Each message replaces the previous one on the info line.
    if (infoText != null) infoText.setText(status);
  }

  // Every beacon list change comes here: the mission's name and the last beacon's figures stay.
  public void reset() {
    refreshAll();
  }

  public void onDfuProgress(int beaconId, int processed, int total, int percent) {
    // Each event replaces the detail line, so it shows only the latest beacon figure; for example,
    // (4, 2, 5, 40) shows "Beacon 4: 2/5 (40%)".
    if (detailText != null) detailText.setText("Beacon " + beaconId + ": " + processed + "/" + total + " (" + percent + "%)");
  }

  public void onRssiChanged(int beaconId, int rssi) {
    if (detailText != null) detailText.setText("Beacon " + beaconId + ": " + rssi + " dBm");
  }

  public void onVersion(int beaconId, BluespotVersion version) {
    if (detailText != null) detailText.setText("Beacon " + beaconId + ": " + version);
  }


}
