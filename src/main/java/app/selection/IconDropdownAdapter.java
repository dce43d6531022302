/*
 * A base spinner adapter for string items that shows each item with an icon in its dropdown. The
 * constructor looks up one drawable resource id per item in the given map, keeping iconIds in item
 * order. getDropDownView draws that icon before the text and shades the entry matching the
 * environment's current name.
 */
package app.selection;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.res.Layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class IconDropdownAdapter extends ArrayAdapter {
    private final List iconIds = new ArrayList<>();

    public IconDropdownAdapter(Context context, MainController main, final Map iconMap, final List items) {
        super(context, Layouts.spinnerItem, items);
        for (final String s : (List<String>) items) {
            // Index n of iconIds belongs to item n; an item missing from the map stores null here.
            this.iconIds.add(iconMap.get(s));
        }
    }

    public View getDropDownView(int n, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so the grey
        // highlight never carries over to another entry.
        view = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_item, viewGroup, false);
        final TextView view2 = view.findViewById(android.R.id.text1);
        view2.setText((CharSequence) getItem(n));
        view2.setCompoundDrawablesRelativeWithIntrinsicBounds((int) iconIds.get(n), 0, 0, 0);
        // Unit 1 is dip, so the gap between icon and text is 12dp, scaled to the screen density.
        view2.setCompoundDrawablePadding((int) TypedValue.applyDimension(1, 12.0f, getContext().getResources().getDisplayMetrics()));
        // Highlight the entry that is currently selected
        if (AppEnvironment.getInstance().getCurrentName().equalsIgnoreCase(view2.getText().toString())) {
            view.setBackgroundColor(Color.LTGRAY);
        }
        return view;
    }

    public View getView(int n, View view, ViewGroup viewGroup) {
        return super.getView(n, view, viewGroup);
    }
}
