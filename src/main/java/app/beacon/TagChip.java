/*
 * A Material Chip for one filter entry, built from a filter type with either a plain label or a
 * filter option. It keeps the pair as its data and sets its text from it. Clicking the close icon
 * unchecks the chip and reports it to the listener.
 */
package app.beacon;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import app.beacon.ui2.BeaconFilterFragment;
import app.beacon.ui2.BeaconFilterFragment2;
import com.google.android.material.chip.Chip;

public class TagChip extends Chip {
    private Pair chipData;
    OnChipCloseListener listener;

    public TagChip(Context context, OnChipCloseListener listener, BeaconFilterFragment.FilterType ft,
                   String label) {
        super(context);

        setCheckable(true);
        setRemovable(false);

        this.listener = listener;

        setLabel(ft, label);

        OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(false);
                // The listener may be null; the chip is still unchecked.
                if (TagChip.this.listener != null) {
                    TagChip.this.listener.onChipClosed(TagChip.this);
                }
            }
        };

        setOnCloseIconClickListener(ocl);

        // Padding is set only in this constructor; option-built chips keep the default.
        setPadding(0, 4, 0, 4);
    }

    public void setLabel(BeaconFilterFragment.FilterType ft, String label) {
        // The option is null for label-built chips, so getChipData().second is null for them.
        chipData = new Pair(ft, null);
        switch (ft) {
            // RSSI appends the unit and falls through to default's break, so label -70 shows as
            // -70 dBm; other types show the label unchanged.
            case RSSI:
                label = label + " dBm";
            default:
                break;
        }
        setText(label);
    }

    public void bindData(BeaconFilterFragment.FilterType ft, BeaconFilterFragment2.FilterOption fo) {
        setChipData(new Pair(ft, fo));
    }

    /**
     * The check icon and close icon are never both visible. Passing false, as both constructors
     * do, hides the close icon, so the close listener is not reached until true is passed.
     */
    public void setRemovable(boolean removable) {
        setCheckedIconVisible(!removable);
        setCloseIconVisible(removable);
    }

    public Pair<BeaconFilterFragment.FilterType, BeaconFilterFragment2.FilterOption> getChipData() {
        return chipData;
    }

    public void setChipData(Pair<BeaconFilterFragment.FilterType, BeaconFilterFragment2.FilterOption> chipData) {
        String label;
        this.chipData = chipData;
        switch (chipData.first) {
            case BATT_LEVEL:
                // For example, option label 20 shows batt < 20. A null option throws
                // NullPointerException here, and so does bindData when given one.
                label = "batt < " + chipData.second.label;
                break;
            default:
                label = chipData.second.label;
                break;
        }
        setText(label);
    }

    public TagChip(Context context, OnChipCloseListener listener, BeaconFilterFragment.FilterType ft,
                   BeaconFilterFragment2.FilterOption fo) {
        super(context);

        setCheckable(true);
        setRemovable(false);

        this.listener = listener;

        bindData(ft, fo);

        OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(false);
                if (TagChip.this.listener != null) {
                    TagChip.this.listener.onChipClosed(TagChip.this);
                }
            }
        };

        setOnCloseIconClickListener(ocl);
    }

    public interface OnChipCloseListener {
        public void onChipClosed(TagChip chip);
    }
}
