/*
 * Lists strings in the platform's select-dialog row with an icon drawn at each row's start. The
 * icon resource id for each string is looked up in the map once, at construction, and kept in a
 * list aligned by position with the items.
 */
package app.selection;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IconArrayAdapter extends ArrayAdapter {
    private final List iconIds = new ArrayList();

    public IconArrayAdapter(Context context, Map map, List objects) {
        super(context, android.R.layout.select_dialog_item, objects);

        Iterator var = objects.iterator();
        while (var.hasNext()) {
            String key = (String)var.next();
            // A key absent from the map stores null, which throws when getView unboxes that row's
            // icon.
            iconIds.add((Integer) map.get(key));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView t = (TextView) view.findViewById(android.R.id.text1);
        t.setCompoundDrawablesRelativeWithIntrinsicBounds(((Integer)iconIds.get(position)).intValue(), 0, 0, 0);
        // Unit 1 is density-independent pixels, so the gap is 12 dp converted to pixels for this
        // screen.
        t.setCompoundDrawablePadding((int) TypedValue.applyDimension(1, 12.0f, this.getContext().getResources().getDisplayMetrics()));
        return view;
    }

}
