/*
 * Feeds an expandable list from a ChannelHub: each registry entry is a group headed by its
 * GraphNode name, and each of that node's edges is a child card with a title, a three-part
 * progress bar, a muted icon and an optional checkbox. The hub fills child cards itself through
 * routeChannel, which calls the ChildHolder's ChannelHandler methods. Tapping a card or its
 * checkbox looks up the child's last-seen time and passes it through toggleSelection to the hub's
 * onTimestamp. Group positions index a fresh copy of the registry's entry set on each call, so
 * they hold only while that iteration order stays the same.
 */
package app.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;

import app.R;
import app.beacon.GraphNode;
import app.beacon.QcController;
import app.data.ChannelHub;
import app.data.ChannelHandler;

import com.google.android.material.card.MaterialCardView;
import com.telmeno.naologger.views.StackedProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.beacon.ui.SelectableViewHolder;

public class GroupedListAdapter2 extends BaseExpandableListAdapter {
    private final boolean selectable;
    /**
     * Static, so one list is shared by every instance of this adapter; toggleSelection appends
     * timestamps to it.
     */
    private static final ArrayList selectedList = new ArrayList();
    private static final Set selectedIds = new HashSet();
    private final LayoutInflater inflater;
    private final ChannelHub data;

    /**
     * Holder for one child card; the hub drives it through the ChannelHandler callbacks rather
     * than the adapter setting its views.
     */
    static class ChildHolder extends SelectableViewHolder implements ChannelHandler {
        boolean selectable;
        private final TextView titleView;
        private final StackedProgressBar progressBar;
        ImageFilterView iconView;
        private final MaterialCardView card;

        public ChildHolder(View root, boolean selectable) {
            super(root);
            this.selectable = selectable;
            // The checkbox is made visible here only; otherwise it keeps the layout's visibility
            // until setSelection runs.
            if (selectable) {
                checkBox.setVisibility(View.VISIBLE);
            }
            titleView = root.findViewById(R.id.progress_title);
            progressBar = root.findViewById(R.id.bottom_three_progress);
            iconView = root.findViewById(R.id.bottom_three_icon);
            card = root.findViewById(R.id.item_card);
        }

        @Override
        public void setSelection(boolean selectable, boolean selected) {
            // Visibility follows the flag fixed at construction; the selectable argument is not
            // consulted.
            checkBox.setVisibility(this.selectable ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selected);
        }

        @Override
        public void onChannelName(String name) {
            titleView.setText(name);
            titleView.invalidate();
        }

        @Override
        public void onChannelId(int id) {
            // The id value is passed straight in as the card's background color int.
            card.setCardBackgroundColor(id);
        }

        @Override
        public void setChannelOpen(boolean open) {
            // An open channel locks both checkbox and card and dims the card to half opacity; a
            // closed one gets full opacity and interaction back.
            checkBox.setClickable(!open);
            checkBox.setEnabled(!open);
            checkBox.setFocusable(!open);

            card.setAlpha(open ? 0.5f : 1f);
            card.setClickable(!open);
            card.setEnabled(!open);
            card.setFocusable(!open);

            card.invalidate();
        }

        @Override
        public void setChannelMuted(boolean muted) {
            iconView.setVisibility(muted ? View.VISIBLE : View.GONE);
            iconView.invalidate();
        }

        @Override
        public void onChannelRange(int bad, int warning) {
            // Good is what remains of 100 after bad and warning, e.g. bad 10 and warning 25 give
            // 65; a sum above 100 makes it negative.
            int good = 100 - bad - warning;
            progressBar.setProgressValues(Arrays.asList(bad, warning, good));
            progressBar.invalidate();
        }
    }

    /**
     * Appends the timestamp to the shared list only when the adapter was built non-selectable,
     * then always forwards it to the hub.
     */
    private void toggleSelection(long timestamp) {
        if (!selectable) {
            selectedList.add(timestamp);
        }
        data.onTimestamp(timestamp);
    }

    public GroupedListAdapter2(Context ctx, boolean selectable, ChannelHub data) {
        this.selectable = selectable;
        this.data = data;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public QcController getChild(final int groupPosition, final int childPosition) {
        // Copies the registry entries into a list, takes the one at groupPosition and casts its
        // value's edge at childPosition to QcController; a group index past the registry size
        // throws.
        Object edge = ((GraphNode) ((Map.Entry) new ArrayList<>(data.getRegistry().entrySet()).get(groupPosition)).getValue()).getEdges().get(childPosition);
        QcController controller = (QcController)edge;
        return controller;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // The child id is the last-seen time of the channel the hub builds for these positions;
        // with hasStableIds true it must stay the same for the same child.
        return data.createChannel(groupPosition, childPosition).getLastSeenTime();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        // New rows nest bottom_item_with_icon inside card_view's card_container, and the holder is
        // kept in the view's tag for reuse.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.card_view, parent, false);
            LinearLayout frame = convertView.findViewById(R.id.card_container);
            View childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_item_with_icon, parent, false);
            frame.addView(childView);

            holder = new ChildHolder(convertView, this.selectable);
            convertView.setTag(holder);
        }
        else {
            holder = (ChildHolder) convertView.getTag();
        }

        // The hub fills the holder's title, color, progress and open and muted state through its
        // ChannelHandler methods.
        data.routeChannel(groupPosition, childPosition, holder);
        // Both listeners are set on every bind so a reused card acts for its current positions;
        // the id is looked up at tap time.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(getChildId(groupPosition, childPosition));
            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(getChildId(groupPosition, childPosition));
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        ArrayList list = new ArrayList<>(data.getRegistry().entrySet());
        Map.Entry pair = (Map.Entry) list.get(groupPosition);
        GraphNode node = (GraphNode) pair.getValue();
        return node.getEdges().size();
    }

    @Override
    public GraphNode getGroup(final int groupPosition) {
        ArrayList list = new ArrayList<>(data.getRegistry().entrySet());
        Map.Entry pair = (Map.Entry) list.get(groupPosition);
        return (GraphNode) pair.getValue();
    }

    @Override
    public int getGroupCount() {
        return data.getRegistry().size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(
            int groupPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent) {
        GroupHolder holder;
        if (convertView != null) {
            holder = (GroupHolder) convertView.getTag();
        }
        else {
            // Inflated with no root, so the layout's own root layout params are not applied.
            convertView = inflater.inflate(R.layout.list_group, null);
            holder = new GroupHolder();
            holder.title = convertView.findViewById(R.id.textProfile);
            convertView.setTag(holder);
        }

        GraphNode node = (GraphNode)this.getGroup(groupPosition);
        holder.title.setText(node.getName());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Groups use their position as id and children their last-seen time, which the list relies
        // on staying tied to the same item.
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }


    private static final class GroupHolder {
        TextView title;
    }

}
