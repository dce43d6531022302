package app.selection;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.beacon.Device;

import com.google.android.material.card.MaterialCardView;
import com.telmeno.naologger.views.ViewHost;

import java.util.List;

import app.beacon.ui.SelectableViewHolder;

/**
 * RecyclerView adapter over a list of Device rows. The card colour and the error text follow each
 * device's status.
 */
public class ListAdapter extends RecyclerView.Adapter {

    /**
     * The list is kept by reference, not copied. Callers that change it must notify the adapter.
     */
    private List items;
    ViewHost listener;

    static class RowHolder extends SelectableViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final MaterialCardView card;
        private final TextView errorView;
        private final ViewHost host;

        public RowHolder(View root, ViewHost host) {
            super(root);
            titleView = root.findViewById(R.id.item_title);
            subtitleView = root.findViewById(R.id.item_subtitle);
            card = root.findViewById(R.id.item_card);
            errorView = root.findViewById(R.id.item_error);
            this.host = host;
        }

        public void bindItem(Device theItem) {
            titleView.setText(theItem.getTitle());
            subtitleView.setText(theItem.getSubtitle());
            // Cleared first so that a recycled holder does not keep the error text of an earlier
            // device.
            errorView.setText("");

            switch (theItem.getStatus()) {
                case VALID:
                    card.setCardBackgroundColor(ContextCompat.getColor(host.getHostContext(), R.color.bg_selected));
                    break;
                case ERROR:
                    card.setCardBackgroundColor(ContextCompat.getColor(host.getHostContext(), R.color.bg_error));
                    errorView.setText(theItem.getErrorMessage());
                    break;
                // Any other status gets a white card with no error message.
                default:
                    card.setCardBackgroundColor(Color.WHITE);
            }
        }
    }

    public ListAdapter(List items, ViewHost listener) {
        this.items = items;
        // Ids come from Device.getId in getItemId, so each device needs its own distinct id.
        setHasStableIds(true);
        this.listener = listener;
    }

    public List getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((RowHolder)holder, position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cardView = inflater.inflate(R.layout.card_view, parent, false);
        LinearLayout frame = cardView.findViewById(R.id.card_container);
        // Each row is the shared card layout with a text body added into its container.
        View childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_item_text, parent, false);
        frame.addView(childView);
        return new RowHolder(cardView, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        Device theItem = (Device) items.get(position);
        return theItem.getId();
    }

    public void bind(RowHolder holder, int position) {
        holder.bindItem((Device) items.get(position));
    }
}
