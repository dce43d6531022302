/*
 * Runs the activation screen. It lists the boxes held in ProgressListAdapter's shared selection,
 * shows how many are selected and how far the run has progressed, and on the start button hands
 * the chosen devices to the FOTA manager and marks the mission active. The host passes in a
 * ChannelHub and a TagBoxAdapter through setConfig and setPresenter. onViewCreated finds the list
 * and calls refresh, then onResume builds a fresh GroupedListAdapter2 and binds it. Until onResume
 * runs, the adapter is null, so refresh and onBoxesChanged only redraw the list once it exists.
 */
package app.beacon.ui2;

import app.auth.AppEnvironment;
import app.beacon.Device;
import app.beacon.QcController;
import app.beacon.ui.TagBoxAdapter;
import app.data.ChannelHub;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.GroupedListAdapter2;
import app.selection.ProgressListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the selected boxes as an expandable list and starts an activation run for them. setConfig
 * and setPresenter must be called before the view is created, because refresh and onResume read both
 * without a null check.
 */
public class ActivationFragment<T extends Device,B extends QcController>
		extends Fragment {
	private TagBoxAdapter controller;
	private ExpandableListView listView;
	private GroupedListAdapter2 adapter;
	private CheckBox selectAllBox;
	private TextView progressText;
	private TextView countText;
	private MaterialButton startButton;
	private LinearLayout panel;
	private ChannelHub config;

	/**
	 * Builds one Beacon and one state entry for each whitelisted device. It walks each selected
	 * box, then each device id of that box whose pair (id, box last-seen time cast to int) the
	 * controller reports, then the whitelist of that device's own box. The box id map is cleared
	 * first so it holds only this run's pairs of numeric id and last-seen time. A device listed
	 * under two boxes is added to beacons twice, while its map entry keeps the later box's time.
	 */
	private void startActivation(View view) {
	    controller.getController().markTime(true);
		if(AppEnvironment.getInstance().isFotaEnabled()) {
			controller.getController().getBoxIdMap().clear();
			List<Beacon> beacons = new ArrayList<>();
			Map<Integer,  BeaconState> stateMap = new HashMap<>();
			BeaconConfiguration configuration = null;
			for (long boxID :
					ProgressListAdapter.getSelectedIds()) {
				QcController box = controller.getController().getBox(boxID);

				for (long deviceId : box.getDevices()) {
					if (!controller.getController().containsAnyDevice(Arrays.asList((int) deviceId,(int) box.getLastSeenTime())))
						continue;
					if (box.getBeaconConfiguration()!=null) {
						// The first non-null configuration wins. A selected box's own
						// configuration is preferred, and the device box's configuration is used
						// only while none has been found yet.
						if (configuration==null) {
							configuration = box.getBeaconConfiguration();
						}
					}
					QcController deviceBox = controller.getController().getBox(deviceId);
					if (configuration==null)
						configuration =deviceBox.getBeaconConfiguration();
					for (Device device : deviceBox.getWhitelist()) {
						controller.getController().getBoxIdMap().put((int) device.getNumericId(), (int) deviceBox.getLastSeenTime());
						beacons.add(new Beacon((int) device.getNumericId(), device.getIdentifier(), 0L, device.getName(), (int) device.getNumericId()));
						// Devices already processed start as PROCESSED and all others as NOT_SEEN.
						stateMap.put((int) device.getNumericId(), device.isProcessed() ? BeaconState.PROCESSED : BeaconState.NOT_SEEN);
					}
				}
			}

			((MainView) getActivity()).getController().getBeaconManager().getFotaManager().configureBeacons(beacons, stateMap, configuration, null);

		}
		((MainView)getActivity()).getController().getMissionManager().setActive(true);
		((MainView)getActivity()).getController().getMainView().onActivationStarted();
		// Relies on the adapter that onResume created being present when the start button is
		// clicked.
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Reads the check state from the checkbox in the inflated layout. Checked reloads every tag
	 * through the presenter; unchecked clears the tags and refreshes.
	 */
	private void onSelectAllToggled(View selectAllBox, View view) {
		if (((CheckBox)selectAllBox.findViewById(StringRes.selectAllCheckbox)).isChecked()) {
			controller.reloadTags();
		}
		else {
			controller.clearAndRefresh();

		}
	}

	public ActivationFragment() {
	}

	/**
	 * Returning true marks the group click as handled, so ExpandableListView does not collapse or
	 * expand the group on tap.
	 */
	private static boolean allowGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return true;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View templateView = inflater.inflate(ColorRes.activationLayout, container, false);
		startButton = templateView.findViewById(StringRes.activationButton);
		panel = templateView.findViewById(StringRes.samplingPanel);
		selectAllBox = templateView.findViewById(StringRes.selectAllCheckbox);
		progressText = templateView.findViewById(StringRes.progressText);
		countText = templateView.findViewById(StringRes.selectionCountText);
		if (!AppEnvironment.getInstance().isQualityControlMode()) {
			startButton.setText("Start activation");
		}

		startButton.setOnClickListener(this::startActivation);

		selectAllBox.setOnClickListener(view -> onSelectAllToggled(templateView,view));


		return templateView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume feeds the presenter the controller's current boxes and rebuilds the adapter
		// from config. With no presenter set, nothing is bound.
		if (controller!=null) {
			controller.onBatch(controller.getController().getBoxes(false));
			adapter = new GroupedListAdapter2(getContext(),true,config);

			listView.setAdapter(adapter);
			// With exactly one group in the registry, that group is expanded and locked open by
			// allowGroupClick and select-all stays visible. With any other count, select-all is
			// hidden and groups toggle normally.
			if (config.getRegistry().size() == 1) {
				listView.expandGroup(0);
			  listView.setOnGroupClickListener((parent,view,groupPosition,id)->
			                                     allowGroupClick(parent, view, groupPosition, id));

			} else {
				selectAllBox.setVisibility(View.GONE);
			}
			if (adapter!=null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = view.findViewById(StringRes.boxExpandableList);

		refresh();

	}

	public void setConfig(ChannelHub config) {
		this.config = config;
	}

	/**
	 * This setter and setSamplingMode touch views found in onCreateView, so they must only be
	 * called after the view exists.
	 */
	public void setSelectAllChecked(boolean checked) {
		selectAllBox.setChecked(checked);
	}

	public void setPresenter(TagBoxAdapter controller) {
		this.controller = controller;
	}

	public void setSamplingMode(boolean visible) {
		panel.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	/**
	 * Redraws from the controller's current state; the boxes argument is not read.
	 */
	public void onBoxesChanged(List boxes) {
		updateProgressText();
		refreshAdapter();
	}

	public void refresh() {
		updateProgressText();
		// Shows the selected count against the presenter's tag count, so 3 selected of 12 gives "3
		// / 12". Start is enabled only while at least one box is selected.
		countText.setText(ProgressListAdapter.getSelectedIds().size()+" / "+controller.getTagCount());
		startButton.setEnabled(!ProgressListAdapter.getSelectedIds().isEmpty());
		refreshAdapter();

	}

	/**
	 * Formats the controller's main progress to one decimal in the default locale, so 42.37
	 * becomes "42.4%", or "42,4%" where the comma is the decimal separator. The update is skipped
	 * before the view exists.
	 */
	public void updateProgressText() {
		if (progressText!=null)
			progressText.setText(String.format("%.1f", controller.getController().getMainProgress(!AppEnvironment.getInstance().isQualityControlMode()))+"%");
	}

	public void refreshAdapter() {
		if (adapter!=null)
			adapter.notifyDataSetChanged();
	}
}
