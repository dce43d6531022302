/*
 * Shows a dialog of three numeric fields, each prefilled with its default, and builds nothing else
 * until OK. The OK listener calls apply, which reads each field through readInt and falls back to
 * the same default when the text is not a number. apply then sends one BLESettings, mixing these
 * three values with fixed ones, to the configurator that the hosting MainView's controller
 * exposes.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.meltera.MelteRaController;

import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.BLESettings;

/**
 * Settings of the beacon configuration service: the BLE timeout, the number of tries and the RSSI
 * threshold a beacon must reach. OK hands them to the service; the other values stay those of a
 * mission run.
 */
public class BeaconConfSettings extends DialogFragment {

    private EditText timeoutField;
    private EditText triesField;
    private EditText rssiField;

    /**
     * Adds the label above its field and returns the field, so the caller can keep it and read it
     * later in apply.
     */
    private EditText addField(LinearLayout layout, String label, String value, int type) {
        TextView title = new TextView(getContext());
        title.setText(label);
        layout.addView(title);
        EditText field = new EditText(getContext());
        field.setInputType(type);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    /**
     * Returns the fallback for empty, non-numeric or out-of-int-range text, e.g. "" or "abc" give
     * the fallback; surrounding spaces are trimmed first, so " -90 " gives -90.
     */
    private static int readInt(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        timeoutField = addField(layout, "Timeout (ms)", "35000", InputType.TYPE_CLASS_NUMBER);
        triesField = addField(layout, "Tries", "5", InputType.TYPE_CLASS_NUMBER);
        // The signed flag lets the user type the minus sign that dBm thresholds such as -90 need.
        rssiField = addField(layout, "RSSI threshold (dBm)", "-90", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return new AlertDialog.Builder(requireContext())
                .setTitle("Beacon configuration settings")
                .setView(layout)
                .setPositiveButton("OK", (dialog, which) -> apply())
                .setNegativeButton("Cancel", null)
                .create();
    }

    private void apply() {
        // Requires the fragment to be hosted by a MainView; the cast throws for any other
        // activity.
        MelteRaController service = ((MainView) requireActivity()).getController().getBeaconManager().getConfigurator();
        // Only the 2nd, 7th and 13th arguments come from the fields, and their fallbacks equal the
        // prefilled texts, so an unparsable field sends the same value as an untouched one.
        service.applyBleSettings(new BLESettings(2000, readInt(timeoutField, 35000), 8000, 10,
                false, false, readInt(triesField, 5), false, 2000, 500, 50, 1000, readInt(rssiField, -90)));
    }
}
