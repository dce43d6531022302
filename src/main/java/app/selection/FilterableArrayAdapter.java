/*
 * A string ArrayAdapter with a case-insensitive substring filter and black row text. The
 * constructor keeps a copy of the starting items in allItems, the Filter searches that copy on its
 * worker thread, and publishResults replaces the adapter's shown contents with the matches.
 */
package app.selection;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FilterableArrayAdapter extends ArrayAdapter {

    Context context;
    int resourceId;
    List sourceItems;
    List allItems;
    List filteredItems;

    public FilterableArrayAdapter(Context context, int resourceId,
                                  List items) {
        super(context, resourceId, items);

        this.context = context;
        this.resourceId = resourceId;
        this.sourceItems = items;
        // A separate copy, so the clear and addAll done by publishResults on the adapter's list do
        // not shrink the set that later filters search.
        this.allItems = new ArrayList(items);
        this.filteredItems = new ArrayList();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView txt = (TextView) view;
        txt.setTextColor(Color.BLACK);
        return txt;
    }

    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            /**
             * In this we should-
             * 1. Return the filtered data
             * 2. Get result of this filter in FilterResult and return FilterResult
             */

            FilterResults results = new FilterResults();

            if (constraint != null) {
                filteredItems = new ArrayList();
                for (String item : (List<String>) allItems) {
                    // Both sides are lowercased, so "Ab" matches "cab" and "ABC"; an empty
                    // constraint matches every item.
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }

                // The values are this pass's filteredItems list; the next pass starts a new one.
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The adapter is always cleared first. Zero matches, or a null constraint, which
            // yields count 0, leave the list empty.
            clear();

            if (results != null && results.count > 0) {
                addAll((ArrayList) results.values); // has the filtered values
            }
        }
    };
}
