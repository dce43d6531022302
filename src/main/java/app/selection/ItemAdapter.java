/*
 * Lists NamedHandler items by name in a single-text row. The base class gets resource 0 because
 * getView inflates its own layout and never uses a default one.
 */
package app.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.beacon.NamedHandler;
import app.res.Layouts;
import app.res.ViewIds;

import java.util.List;

public class ItemAdapter extends ArrayAdapter {
    public ItemAdapter(Context c, List objects) {
        super(c, 0, objects);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        NamedHandler item = (NamedHandler) this.getItem(i);
        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(Layouts.namedItem, viewGroup, false);
        }
        ((TextView) view.findViewById(ViewIds.itemName)).setText(item.getName());
        return view;
    }
}
