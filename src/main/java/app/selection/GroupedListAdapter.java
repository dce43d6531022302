/*
 * An expandable list with exactly one group, titled by the constructor's title, whose children are
 * StatusInfo entries drawn as a checkbox and a message. Group positions are ignored throughout:
 * each child call indexes the single children list by child position, and the child ids are those
 * positions.
 */
package app.selection;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.beacon.StatusInfo;
import app.res.Layouts;
import app.res.ViewIds;

import com.telmeno.naologger.views.LegendViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GroupedListAdapter extends BaseExpandableListAdapter {
    private final ArrayList children;
    private final Context context;
    private final String groupTitle;

    public GroupedListAdapter(Context context, String title, List content) {
        this.context = context;
        this.groupTitle = title;
        // Copied, so later changes to the caller's list do not alter the rows; this class never
        // modifies the copy.
        this.children = new ArrayList<>(content);
    }

    public Object getChild(int productPosition, int answerPosition) {
        return this.children.get(answerPosition);
    }

    @Override
    public long getChildId(int productPosition, int answerPosition) {
        // Positions serve as ids, which hasStableIds reports as stable; this holds because the
        // children list never changes after construction.
        return answerPosition;
    }

    @Override
    public View getChildView(int productPosition, int answerPosition, boolean groupIsExpanded,
                             View answerView, ViewGroup answerViewGroup) {
        LegendViewHolder holder;
        // A recycled row reuses the LegendViewHolder stored in its tag and skips the view lookups;
        // a new row is inflated and tagged once.
        if (answerView != null) {
            holder = (LegendViewHolder) answerView.getTag();
        } else {
            answerView = View.inflate(context, Layouts.legendItem, null);
            CheckBox checkBox = answerView.findViewById(ViewIds.legendCheckBox);
            TextView textView = answerView.findViewById(ViewIds.legendText);
            textView.setTextColor(Color.BLACK);
            holder = new LegendViewHolder(answerView);
            holder.setCheckBox(checkBox);
            holder.setTextView(textView);
            answerView.setTag(holder);
        }
        StatusInfo statusInfo = (StatusInfo) children.get(answerPosition);
        // The checked state and the text are set on every bind, so a recycled row never keeps the
        // previous child's values.
        holder.getCheckBox().setChecked(statusInfo.isEnabled());
        holder.getTextView().setText(statusInfo.getMessage());
        return answerView;
    }

    @Override
    public int getChildrenCount(int productPosition) {
        return children.size();
    }

    @Override
    public Object getGroup(int productPosition) {
        return groupTitle;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int productPosition) {
        return productPosition;
    }


    @Override
    public View getGroupView(int productPosition, boolean groupIsExpanded, View groupView, ViewGroup parentView) {
        if (groupView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupView = inflater.inflate(Layouts.legendGroup, null);
            TextView headingText = groupView.findViewById(ViewIds.legendTitle);
            // The title is set only when the view is created, which is enough because the one
            // group always has the same title.
            headingText.setText(groupTitle);
        }
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int productPosition, int answerPosition) {
        // Children report themselves as selectable, so the list delivers child clicks.
        return true;
    }
}
