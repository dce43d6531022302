/*
 * RecyclerView adapter for the trackables list, backed by a StreamHandler. shownCount caps the
 * visible rows at the count captured by the last applyItems, so rows the handler gains afterwards
 * stay hidden until the next commit. clearItems empties the list. Each row is a card with the
 * content layout added into its container, and both binding and clicks go to the handler by
 * adapter position.
 */
package app.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.data.StreamHandler;
import app.res.Layouts;
import app.res.ViewIds;

/**
 * The trackables list. Rows come from the StreamHandler; the list shows the rows applied by the
 * last applyItems, so new trackables appear only when the list is committed.
 */
public class MacRangeAdapter extends RecyclerView.Adapter<BeaconCardAdapter.CardViewHolder> {

    private final StreamHandler handler;
    private int shownCount;

    public MacRangeAdapter(StreamHandler handler) {
        this.handler = handler;
    }

    public void applyItems() {
        // Takes a snapshot of the handler's count. For example, with 5 rows committed and the
        // handler at 8, the list shows 5 until applyItems runs again.
        shownCount = handler.getCount();
        notifyDataSetChanged();
    }

    public void clearItems() {
        shownCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public BeaconCardAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(Layouts.beaconCard, parent, false);
        LinearLayout container = view.findViewById(ViewIds.cardContainer);
        // The parent supplies layout parameters only; with attachToRoot false, the content goes
        // into the card's container rather than the RecyclerView.
        container.addView(LayoutInflater.from(parent.getContext()).inflate(Layouts.beaconCardContent, parent, false));
        return new BeaconCardAdapter.CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BeaconCardAdapter.CardViewHolder holder, int position) {
        handler.onRequest(holder.getAdapterPosition(), holder);
        // The position is read when the click happens, so a row that moved after binding reports
        // its current position. Row and checkbox clicks do the same thing.
        holder.itemView.setOnClickListener(v -> handler.onItemClick(holder.getAdapterPosition()));
        holder.checkBox.setOnClickListener(v -> handler.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // The smaller of the two counts is used, so if the handler shrinks below the snapshot, the
        // list never asks for rows past its end.
        return Math.min(shownCount, handler.getCount());
    }
}
