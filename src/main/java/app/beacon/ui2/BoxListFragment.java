/*
 * Shows the boxes in ProgressListAdapter's shared selection inside a QualityTabsFragment host.
 * From the chain of selected ids it decides whether to list a scanning box's device boxes, move to
 * a sample or beacon page for a connected box, or list the plain selection. newInstance stores the
 * host, which onViewCreated needs for the adapter callback and updateView needs for page changes
 * and batches. onResume calls updateView(false) to redraw only, while removeLastSelection pops the
 * last id and calls updateView(true) so the boxes are also pushed to the host callback.
 */
package app.beacon.ui2;

import app.auth.AppEnvironment;
import app.beacon.Device;
import app.beacon.QcController;
import app.meltera.ScanController;
import app.res.ColorRes;
import app.res.StringRes;
import app.selection.ProgressListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmeno.naologger.views.MainView;

import java.util.ArrayList;
import java.util.List;

public class BoxListFragment<T extends Device,B extends QcController>
		extends Fragment {
	private QualityTabsFragment host;
	private ProgressListAdapter boxAdapter;
	private TextView nameText;
	private Button actionButton;
	private TextView boxCountText;
	private RecyclerView recyclerView;

	/**
	 * Precondition: the selected list is not empty, since remove(-1) would throw. onViewCreated
	 * hides the button when the list is empty.
	 */
	private void removeLastSelection(View v) {
		ProgressListAdapter.getSelectedList().remove(ProgressListAdapter.getSelectedList().size()-1);
		updateView(true);
	}

	public BoxListFragment() {
	}

	public static BoxListFragment newInstance(QualityTabsFragment host) {
		BoxListFragment fragment = new BoxListFragment();
		fragment.host = host;

		return fragment;
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(ColorRes.listLayout, container, false);
	}

	/**
	 * Null until onViewCreated sets the recycler view.
	 */
	public LinearLayoutManager getListLayoutManager() {
		return recyclerView==null?null:(LinearLayoutManager) recyclerView.getLayoutManager();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView(false);
	}

	public void notifyAdapter() {
		if (boxAdapter!=null)
			boxAdapter.notifyDataSetChanged();

	}

	public void updateView(boolean submit) {
		ArrayList<Long> selectedList = ProgressListAdapter.getSelectedList();
		if (!selectedList.isEmpty()) {
			QcController selectedBox = ((MainView) getActivity()).getController().getMissionManager().getBox(selectedList.get(0));
			// Follows the selection chain while boxes are scanning. Starting at the first id, each
			// scanning box advances to the next id's box, and the walk stops at the first null or
			// non-scanning box. For ids [10, 20, 30] with box 10 scanning and box 20 not, the
			// result is box 20.
			for (int i = 1;i < selectedList.size();i++) {
				if (selectedBox!=null&&selectedBox.isScanning())
					selectedBox = ((MainView) getActivity()).getController().getMissionManager().getBox(selectedList.get(i));
				else break;

			}

			// A scanning box at the end of the chain lists the boxes that hold its devices and
			// puts its name on the label and back button. Only a submit call forwards them to the
			// host.
			if (selectedBox!=null&&selectedBox.isScanning()) {
				List boxes = ((MainView) getActivity()).getController().getMissionManager().findBoxes(selectedBox.getDevices());
				boxCountText.setText(boxes.size() + " boxes");
				nameText.setText(selectedBox.getDeviceName());
				nameText.setVisibility(View.VISIBLE);
				actionButton.setText(selectedBox.getDeviceName());
				actionButton.setVisibility(View.VISIBLE);
				if (submit)
					host.getCallback().onBatch(boxes);
			} else if (selectedBox!=null&&selectedBox.isConnected()) {

				// A connected box moves the host to another page. In quality-control mode its
				// whitelist is sampled; otherwise its tag identifiers become the FOTA targets
				// before the beacon page opens.
				if (AppEnvironment.getInstance().isQualityControlMode()) {
					host.scheduleSampleOf(selectedBox.getDeviceName(),selectedBox.getWhitelist());
				} else {
					List beaconList = new ArrayList<>();
					for (Device tag :
							selectedBox.getWhitelist()) {
						beaconList.add(tag.getIdentifier());

					}


					((MainView) getActivity()).getController().getBeaconManager().getFotaManager().setTargetBeacons(beaconList);
					host.scheduleBeaconPage();

				}

			}

		}
		else {
			// With no chain, every selected id is mapped to its box through the mission manager,
			// and the name and back button are hidden.
			ScanController scanController = ((MainView) getActivity()).getController().getMissionManager();
			List<QcController> boxes = new ArrayList<>();
			for (Long boxId : ProgressListAdapter.getSelectedIds()) {
				boxes.add(scanController.getBox(boxId));
			}
			if (submit)
				host.getCallback().onBatch(boxes);
			boxCountText.setText(boxes.size()+" boxes");
			actionButton.setVisibility(View.GONE);
			nameText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		boxAdapter = new ProgressListAdapter(false, host.getCallback());
		nameText = view.findViewById(StringRes.nameText);
		actionButton = view.findViewById(StringRes.backButton);
		actionButton.setOnClickListener(this::removeLastSelection);
		boxCountText = view.findViewById(StringRes.itemCountText);


		// Shows the plain selection count right away; the updateView call in onResume fills in the
		// rest.
		if (ProgressListAdapter.getSelectedList().isEmpty()) {
			actionButton.setVisibility(View.GONE);
			nameText.setVisibility(View.GONE);
			boxCountText.setText(ProgressListAdapter.getSelectedIds().size()+" boxes");
		}
		recyclerView = view.findViewById(StringRes.itemList);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(boxAdapter);



	}

	/**
	 * Reordering is delegated to the host's controller.
	 */
	public void submitBoxes(List boxes) {
		this.host.controller.reorderItems(boxes);
	}
}
