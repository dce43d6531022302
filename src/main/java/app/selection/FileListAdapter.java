/*
 * Shows each log file path from the ReplayFragment as a row with a checkbox and the file's base
 * name, tinted by the fragment's status for that name. Selection lives in the fragment, not the
 * adapter: each bind reads isSelected, and a row tap toggles it there and then refreshes the
 * checkbox.
 */
package app.selection;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;


import app.R;
import app.beacon.ui2.ReplayFragment;

import java.io.File;

public class FileListAdapter extends ArrayAdapter {
    ReplayFragment model;

    public FileListAdapter(Context context, ReplayFragment model) {
        super(context, 0, model.getLogFiles());
        this.model = model;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String path = (String) getItem(position);
        // Row views are reused and only a null convertView is inflated, so every bind must reset
        // the checkbox, text and listener.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_replay_item, parent, false);
        }
        String baseName = new File(path).getName();
        // Status 0, 1 and 2 each pick a color; any other value sets none and leaves whatever
        // background the view already had.
        if (model.getStatus(baseName) == 0) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.pale_mint));
        }
        else if (model.getStatus(baseName) == 1) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.trip7_new));
        }
        else if (model.getStatus(baseName) == 2) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.bg_failed));
        }

        CheckBox checkBox = convertView.findViewById(R.id.checkbox_selected);
        checkBox.setChecked(model.isSelected(path));
        TextView textView = convertView.findViewById(R.id.text_filename);
        textView.setText(baseName);

        // Replaced on every bind so a reused row toggles its current path, not the one it showed
        // before.
        convertView.setOnClickListener(v -> {
            model.toggleSelection(path);
            checkBox.setChecked(model.isSelected(path));
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        });

        return convertView;
    }
}
