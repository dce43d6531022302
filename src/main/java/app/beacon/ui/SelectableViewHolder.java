/*
 * Base RecyclerView row holder that finds the row's selection check box once, when the holder is
 * built, and exposes it through a public field.
 */
package app.beacon.ui;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.res.StringRes;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

    public CheckBox checkBox;

    public SelectableViewHolder(View container) {
        super(container);
        checkBox = (CheckBox) container.findViewById(StringRes.selectCheckBox);
    }
}
