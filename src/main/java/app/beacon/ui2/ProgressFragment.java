/*
 * Shows the progress of the running activation or quality-control run for the selected boxes, and
 * stops the run. In sampling mode it hides the bar and counts, shows the scanning panel, refreshes
 * the scan and reads tag-state counts. Otherwise it asks the mission manager for bar segments,
 * completed boxes and aggregate counts. updateProgress runs from onViewCreated, onResume and
 * refreshState, and on completion it shows a dialog and calls stopActivation. onViewCreated also
 * steps a stored counter that decides when the scan-button tutorial appears.
 */
package app.beacon.ui2;

import app.auth.AppEnvironment;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;
import app.res.StyleRes;
import app.selection.ProgressListAdapter;
import app.json.SettingsStore;

import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.button.MaterialButton;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.StackedProgressBar;

import java.util.Arrays;
import java.util.List;

public class ProgressFragment
		extends Fragment {
	private StackedProgressBar progressBar;
	private TextView percentText;
	private TextView countText;
	private TextView overallText;
	private TextView secondaryText;
	private TextView selectionText;
	private LinearLayout scanningPanel;

	private void onStopClicked(View v) {
		stopActivation();
	}

	public ProgressFragment() {
	}

	public static ProgressFragment newInstance() {
		ProgressFragment fragment = new ProgressFragment();
		return fragment;
	}

	/**
	 * Stops the scanner, ends timing, clears the mission's active flag and, outside
	 * quality-control mode, stops FOTA. It then tells the main view and the mission view to reset.
	 * Both the stop button and the completion check in updateProgress lead here.
	 */
	private void stopActivation() {
		((MainView)getActivity()).getController().getBeaconManager().getScanner().stopScan();
		((MainView)getActivity()).getController().getMissionManager().markTime(false);
		((MainView)getActivity()).getController().getMissionManager().setActive(false);
		if (!AppEnvironment.getInstance().isQualityControlMode())
		((MainView)getActivity()).getController().getBeaconManager().getFotaManager().stop();
		((MainView)getActivity()).getController().getMainView().onActivationStopped();
		((MainView)getActivity()).getController().getMissionManager().getView().clearAndRefresh();
	}

	/**
	 * Only switches to the sampling layout and never restores the views, so outside sampling mode
	 * they keep the layout's visibility. Any exception, such as from a null or non-MainView
	 * activity, is swallowed and leaves the views unchanged.
	 */
	private void updateVisibility() {
		try {
			if (((MainView)getActivity()).getController().getMissionManager().isInSamplingMode()) {
				progressBar.setVisibility(View.INVISIBLE);
				percentText.setVisibility(View.INVISIBLE);
				countText.setVisibility(View.INVISIBLE);
				selectionText.setVisibility(View.INVISIBLE);
				scanningPanel.setVisibility(View.VISIBLE);


			}
		} catch (Exception e) {

		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View templateView = inflater.inflate(ColorRes.progressLayout, container, false);
		MaterialButton button = templateView.findViewById(StringRes.activationButton);
		button.setEnabled(true);
		button.setBackgroundTintList(
				ContextCompat.getColorStateList(getContext(), IdRes.stopButtonTint));
		button.setIcon(
				ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel));
		// Converts 2 dp to pixels and truncates, so 5.25 px on a screen of density 2.625 becomes
		// 5.
		button.setStrokeWidth(
				(int) (TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						2,
						getContext().getResources().getDisplayMetrics())));
		button.setStrokeColor(
				ContextCompat.getColorStateList(getContext(), IdRes.stopButtonStroke));
		button.setText(AppEnvironment.getInstance().isQualityControlMode()?"Stop quality control":"Stop activation");
		button.setOnClickListener(this::onStopClicked);

		progressBar = templateView.findViewById(StringRes.stackedProgressBar);
		percentText = templateView.findViewById(StringRes.percentText);
		countText = templateView.findViewById(StringRes.completedBoxesText);
		overallText = templateView.findViewById(StringRes.overallCountText);
		secondaryText = templateView.findViewById(StringRes.secondaryCountText);
		selectionText = templateView.findViewById(StringRes.selectionText);
		scanningPanel = templateView.findViewById(StringRes.samplingPanel);
		updateVisibility();

		return templateView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateProgress();
	}

	public void refreshState() {
		updateVisibility();
		updateProgress();
	}

	public void updateProgress() {
		// Returns early when detached, since every step below goes through the MainView activity.
		if(getActivity()==null) return;

		if (((MainView)getActivity()).getController().getMissionManager().isInSamplingMode()) {
			((MainView)getActivity()).getController().getBeaconManager().getScanner().updateScan();
		}

		selectionText.setText("Progression for "+ProgressListAdapter.getSelectedIds().size()+" selected boxes");
		// Defaults to (0, 0), so in sampling mode the bar-based completion check never fires and
		// only the counts can end the run.
		Pair<Integer,Integer> barValues = new Pair<>(0,0);
		List<Integer> counts;
		if (((MainView)getActivity()).getController().getMissionManager().isInSamplingMode()) {
			 counts = ((MainView)getActivity()).getController().getMissionManager()
			                         .countTagStates();
		} else {
			 barValues = ((MainView)getActivity()).getController().getMissionManager()
			                            .computeProgress(ProgressListAdapter.getSelectedIds(),
			                                             !AppEnvironment.getInstance().isQualityControlMode());

			// The third segment is the remainder, so a first of 30 and a second of 45 give
			// segments 30, 45 and 25.
			progressBar.setProgressValues(Arrays.asList(barValues.first,barValues.second,100-barValues.first-barValues.second));
			progressBar.invalidate();

			// The percentage shown is the sum of both segments, 75 in that example.
			percentText.setText(getContext().getString(StyleRes.progressLabel)+(barValues.first+barValues.second)+"%");
			countText.setText(getContext().getString(StyleRes.completedBoxesLabel)+((MainView)getActivity()).getController()
			                                                       .getMissionManager()
			                                                       .countCompleted(ProgressListAdapter.getSelectedIds())+" / "+ProgressListAdapter.getSelectedIds().size());
			counts = ((MainView)getActivity()).getController()
			                              .getMissionManager()
			                              .aggregateCounts(ProgressListAdapter.getSelectedIds(),!AppEnvironment.getInstance().isQualityControlMode());
		}
		// counts holds three values: index 0 and 1 are two tallies, and index 2 is the total both
		// are shown against.
		overallText.setText(getContext().getString(StyleRes.overallCountLabel) + counts.get(0) + " / " + counts.get(2));
		secondaryText.setText(getContext().getString(StyleRes.secondaryCountLabel) + counts.get(1) + " / " + counts.get(2));
		// The run is complete when the two segments reach 100, or when the total is non-zero and
		// both tallies add up to it, as with counts [3, 2, 5]. A zero total never completes
		// through the counts.
		if (barValues.first+barValues.second==100
		  ||counts.get(2)!=0&&(counts.get(0)+counts.get(1))==counts.get(2)) {
			AlertDialog.Builder dlg2= new AlertDialog.Builder(getActivity());
			dlg2.setTitle(String.format(getContext().getString(StyleRes.completionTitle),AppEnvironment.getInstance().getModeName()));
			dlg2.setMessage(getContext().getString(StyleRes.completionMessage));
			dlg2.setPositiveButton(getContext().getString(StyleRes.okLabel),null);
			((MainView)getActivity()).getController().getMainView().showDialogBuilder(dlg2);
			// OK on the dialog has no action; the run is stopped right after the dialog is shown.
			stopActivation();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs before the tutorial check so the views show current progress on first display.
		updateProgress();
		// The scan tutorial is shown while the counter is -1
		if (((MainView)getActivity()).getController().getMissionManager().isInSamplingMode()&&
				SettingsStore.getInstance().getLong2("[logger]qc_sampling_scan_animation")==-1) {
			// Waits for a global layout so the scan button has its position before the tap target
			// is drawn over it.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				boolean animated = false;
				@Override
				public void onGlobalLayout() {
					// The flag guards against a second layout callback arriving before the
					// listener is removed.
					if (animated)
						return;
					animated = true;
					ImageButton scanFab = requireActivity().findViewById(StringRes.scanButton);

					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);



					// Highlights the activity's scan button. Tapping the target also clicks that
					// button, which starts scanning; the other overrides only call the library's
					// defaults.
					TapTargetView.showFor(requireActivity(),
                                         TapTarget.forView(scanFab,"Click here to start.","Start scanning devices before powering them.")
                                                  .outerCircleColor(IdRes.tutorialCircleColor)
                                                  .outerCircleAlpha(0.8f)
                                                  .targetCircleColor(android.R.color.white)
                                                  .titleTextSize(20)
                                                  .descriptionTextSize(16)
                                                  .titleTextColor(android.R.color.white)
                                                  .descriptionTextColor(android.R.color.white)
                                                  .dimColor(android.R.color.black)
                                                  .drawShadow(true)
                                                  .tintTarget(true)
                                                  .cancelable(true)
                                                  .id(1001), new TapTargetView.Listener() {

										                   @Override
										                   public void onOuterCircleClick(TapTargetView t) {
											                   super.onOuterCircleClick(t);
										                   }


										                   @Override
										                   public void onTargetCancel(TapTargetView view) {
											                   super.onTargetCancel(view);
										                   }

										                   @Override
										                   public void onTargetClick(TapTargetView view) {
											                   super.onTargetClick(view);

											                   scanFab.performClick();
										                   }
									                   }

					);
				}
			});
		}
		// Steps the counter on every view creation, in any mode. -1 becomes 0, values below 6 go
		// up by one, and 6 or more wrap back to -1. Starting from -1, the eighth creation after it
		// sees -1 again and can show the tutorial.
		long val = SettingsStore.getInstance().getLong2("[logger]qc_sampling_scan_animation");
		SettingsStore.getInstance()
								 .putLong("[logger]qc_sampling_scan_animation",val<6?SettingsStore.getInstance()
																								.getLong2("[logger]qc_sampling_scan_animation")+1:-1);

	}
}
