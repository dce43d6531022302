/*
 * Shows each ChannelHub channel as a RecyclerView card with a title, a three-part progress bar, a
 * muted icon and a checkbox shown when selectable. The hub gives the count and, per position, the
 * channel whose last-seen time is the stable item id; binding hands the holder to the hub's
 * bindHandler, which fills it through the ChannelHandler callbacks. Taps on the card or checkbox
 * go through toggleSelection, which may record the holder's id in a static list and always passes
 * it to the hub's onTimestamp.
 */
package app.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.data.ChannelHub;
import app.data.ChannelHandler;

import com.google.android.material.card.MaterialCardView;
import com.telmeno.naologger.views.StackedProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.beacon.ui.SelectableViewHolder;

public class ProgressListAdapter extends RecyclerView.Adapter {
    private final boolean selectable;
    private final ChannelHub data;
    /**
     * Static, so shared by every instance and readable through getSelectedList without an adapter.
     */
    private static final ArrayList selectedList = new ArrayList();
    private static final Set selectedIds = new HashSet();

    static class ProgressViewHolder extends SelectableViewHolder implements ChannelHandler {
        boolean selectable;
        private final TextView titleView;
        private final StackedProgressBar progressBar;
        ImageFilterView iconView;
        private final MaterialCardView card;

        public ProgressViewHolder(View root, boolean selectable) {
            super(root);
            this.selectable = selectable;
            // Shows the checkbox here when selectable; setSelection later sets visibility from the
            // same stored flag.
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
            card.setCardBackgroundColor(id);
        }

        @Override
        public void setChannelOpen(boolean open) {
            // An open channel dims the card to half opacity and disables the checkbox; the card
            // itself stays clickable.
            card.setAlpha(open ? 0.5f : 1f);
            checkBox.setClickable(!open);
            checkBox.setEnabled(!open);
            checkBox.setFocusable(!open);
            card.invalidate();
        }

        @Override
        public void setChannelMuted(boolean muted) {
            iconView.setVisibility(muted ? View.VISIBLE : View.GONE);
            iconView.invalidate();
        }

        @Override
        public void onChannelRange(int bad, int warning) {
            // The remainder of 100 after bad and warning, e.g. bad 5 and warning 15 give 80.
            int good = 100 - bad - warning;
            progressBar.setProgressValues(Arrays.asList(bad, warning, good));
            progressBar.invalidate();
        }
    }

    public ProgressListAdapter(boolean selectable, ChannelHub data) {
        // Ids come from each channel's last-seen time, so that time must stay fixed for a channel
        // while it is listed.
        setHasStableIds(true);
        this.selectable = selectable;
        this.data = data;
    }

    /**
     * Returns the static list itself, so callers see and can change the same shared instance.
     */
    public static ArrayList<Long> getSelectedList() {
        return selectedList;
    }

    public static Set<Long> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ProgressViewHolder)holder, position);
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cardView = inflater.inflate(R.layout.card_view, parent, false);
        LinearLayout frame = cardView.findViewById(R.id.card_container);
        View childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_item_with_icon, parent, false);
        frame.addView(childView);

        return new ProgressViewHolder(cardView, selectable);
    }

    @Override
    public int getItemCount() {
        return data.getChannelCount();
    }

    @Override
    public long getItemId(int position) {
        return data.openChannel(position).getLastSeenTime();
    }

    private void onCardClick(ProgressViewHolder holder, View view) {
        toggleSelection(holder);
    }

    private void onButtonClick(ProgressViewHolder holder, View view) {
        toggleSelection(holder);
    }

    private void toggleSelection(ProgressViewHolder holder) {
        if (!selectable) {
            // The holder's item id is the one the RecyclerView stored at bind, the channel's
            // last-seen time; it is added only when the adapter is non-selectable.
            selectedList.add(holder.getItemId());
        }
        data.onTimestamp(holder.getItemId());
    }

    public void bind(ProgressViewHolder holder, int position) {
        // The channel is chosen by the holder's adapter position rather than the position
        // argument.
        int channelId = holder.getAdapterPosition();
        data.bindHandler(channelId, holder);
        // Listeners are reset on each bind and read the holder's id at tap time, so a reused card
        // acts for its current channel.
        holder.card.setOnClickListener((View view) -> {
            onCardClick(holder, view);
        });
        holder.checkBox.setOnClickListener((View view) -> {
            onButtonClick(holder, view);
        });
    }
}
