/*
 * A dialog of checkboxes, each toggling one feature field of the shared Options instance. Each box
 * is first set from Options and disabled when the current site's technologies lack its feature.
 * Listeners then write every change straight back into Options. When the dialog stops, the host,
 * if one was passed to the constructor, is asked to apply the mode flags.
 */
package app.beacon.ui2;

import app.auth.MainController;
import app.beacon.SdkConfig;
import app.meltera.SiteHolder;
import app.options.Options;
import app.res.ColorRes;
import app.res.StringRes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class OptionsFragment extends DialogFragment {
	private MainController host;
	private CheckBox optionBoxA;
	private CheckBox optionBoxB;
	private CheckBox optionBoxD;
	private CheckBox optionBoxC;
	private CheckBox optionBoxE;

	public OptionsFragment() {
	}

	/**
	 * Without a host, as with the no-arg constructor, onStop skips applyModeFlags.
	 */
	public OptionsFragment(MainController host) {
		this.host = host;
	}

	/**
	 * A box whose technology is missing is only disabled, not unchecked. It keeps the layout's
	 * default check state, and Options keeps its stored value.
	 */
	private void bindOptions() {
		List technologies = SiteHolder.getInstance().getCurrentSite().getTechnologies();
		if (!technologies.contains(SdkConfig.indoorLocationTech)) {
			optionBoxA.setEnabled(false);
		} else {
			optionBoxA.setChecked(Options.getInstance().indoorLocationEnabled);
		}
		if (!technologies.contains(SdkConfig.analyticsTech)) {
			optionBoxC.setEnabled(false);
		} else {
			optionBoxC.setChecked(Options.getInstance().analyticsEnabled);
		}
		if (!technologies.contains(SdkConfig.geoNotificationTech)) {
			optionBoxB.setEnabled(false);
		} else {
			optionBoxB.setChecked(Options.getInstance().geoNotificationEnabled);
		}
		// Tracking is offered when either asset or people tracking is present. The common option
		// has no technology check and is always bound.
		if (!technologies.contains(SdkConfig.assetTrackingTech)&&
				!technologies.contains(SdkConfig.peopleTrackingTech)) {
			optionBoxE.setEnabled(false);
		} else {
			optionBoxE.setChecked(Options.getInstance().trackingEnabled);
		}
		optionBoxD.setChecked(Options.getInstance().commonOptionEnabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View templateView = inflater.inflate(ColorRes.optionsLayout, container, false);
		// requireDialog throws if the fragment is not showing as a dialog. The no-title request is
		// made here, before the dialog's content view is set.
		requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		optionBoxA = templateView.findViewById(StringRes.indoorLocationCheckbox);
		optionBoxB = templateView.findViewById(StringRes.geoNotificationCheckbox);
		optionBoxD = templateView.findViewById(StringRes.commonOptionCheckbox);
		optionBoxC = templateView.findViewById(StringRes.analyticsCheckbox);
		optionBoxE = templateView.findViewById(StringRes.trackingCheckbox);
		// Binding runs before any listener is attached, so the setChecked calls in bindOptions do
		// not write back into Options.
		bindOptions();

		optionBoxA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				Options.getInstance().indoorLocationEnabled = isChecked;

			}
		});

		optionBoxB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				Options.getInstance().geoNotificationEnabled = isChecked;


			}
		});

		optionBoxC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				Options.getInstance().analyticsEnabled = isChecked;


			}
		});

		optionBoxD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				Options.getInstance().commonOptionEnabled = isChecked;
			}
		});


		optionBoxE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				Options.getInstance().trackingEnabled = isChecked;
			}
		});


		return templateView;
	}

	@Override
	public void onStop() {
		if (host != null) {
			host.applyModeFlags();
		}
		super.onStop();
	}
}
