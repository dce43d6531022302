/*
 * Shows beacons as material cards in a RecyclerView and leaves all data and actions to a
 * SessionHandler. The item count comes from the handler, and each bind asks the handler to fill
 * the card through its holder, which implements DetailedHandler so the handler can set the name,
 * label, icons, health state and sequence data. Clicks on the card, its checkbox and its two
 * buttons go back to the handler by adapter position, and filter text is forwarded to the handler
 * as well.
 */
package app.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.beacon.SensorStatus;
import app.beacon.ui.SelectableViewHolder;
import app.data.DetailedHandler;
import app.data.SessionHandler;
import app.res.Drawables;
import app.res.Layouts;
import app.res.ViewIds;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BeaconCardAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * The single source of the list: it supplies the count, fills each card, and receives every
     * click and filter request.
     */
    private final SessionHandler listener;

    public BeaconCardAdapter(SessionHandler listener) {
        this.listener = listener;
    }

    /**
     * Binding is pull-based: onRequest hands the holder to the listener, which writes the row's
     * content through the DetailedHandler methods of CardViewHolder.
     */
    public void bindCard(final CardViewHolder holder, int position) {
        listener.onRequest(holder.getAdapterPosition(), holder);
        // Each listener reads getAdapterPosition when clicked rather than the bound position, so a
        // card that has moved since binding reports its current row.
        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRetry(holder.getAdapterPosition());
            }
        });

        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPrimaryAction(holder.getAdapterPosition());
            }
        });

        // Tapping the card body and tapping its checkbox both call onItemClick, so the listener
        // handles them the same way.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The outer card is inflated with the RecyclerView as parent but not attached, because
        // RecyclerView attaches item views itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.beaconCard, viewGroup, false);
        // Add beacon list cell view to present as Beacon List Card view
        LinearLayout beaconContainer = view.findViewById(ViewIds.cardContainer);
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The content row gets its layout params from the RecyclerView and is then added into the
        // card's container.
        View beaconRow = inflater.inflate(Layouts.beaconCardContent, viewGroup, false);
        beaconContainer.addView(beaconRow);
        return new CardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return listener.getCount();
    }

    @Override
    public Filter getFilter() {
        // Filtering is delegated: the constraint text goes to the listener's onMessage on the
        // filter's worker thread, and no results are returned or published. This adapter never
        // changes its own rows here, so any update has to come from the listener.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                BeaconCardAdapter.this.listener.onMessage(constraint.toString());
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
        return filter;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    /**
     * The checkBox field comes from SelectableViewHolder.
     */
    public static class CardViewHolder extends SelectableViewHolder implements DetailedHandler {

        MaterialCardView cardView;
        TextView nameView;
        TextView labelView;
        TextView valueView;
        TextView statusView;
        TextView dateView;
        TextView detailView;
        ImageView stateIcon;
        ImageView leftIcon;
        ImageView rightIcon;
        ImageView thirdIcon;
        ImageView flagIcon;

        Button primaryButton;
        Button secondaryButton;

        public CardViewHolder(View view) {
            super(view);
            // Every card gets the same background drawable, set once when the holder is created.
            view.setBackgroundResource(Drawables.cardBackground);
            // Beacon info View and texts
            cardView = view.findViewById(ViewIds.card);
            nameView = view.findViewById(ViewIds.cardName);
            labelView = view.findViewById(ViewIds.cardLabel);
            valueView = view.findViewById(ViewIds.cardValue);
            statusView = view.findViewById(ViewIds.cardStatus);
            dateView = view.findViewById(ViewIds.cardDate);
            detailView = view.findViewById(ViewIds.cardDetail);

            stateIcon = view.findViewById(ViewIds.cardStateIcon);
            leftIcon = view.findViewById(ViewIds.cardLeftIcon);
            rightIcon = view.findViewById(ViewIds.cardRightIcon);
            thirdIcon = view.findViewById(ViewIds.cardThirdIcon);
            flagIcon = view.findViewById(ViewIds.cardFlagIcon);

            primaryButton = view.findViewById(ViewIds.cardPrimaryButton);
            secondaryButton = view.findViewById(ViewIds.cardSecondaryButton);
        }

        @Override
        public void setLabel(String label) {
            this.labelView.setText(label);
        }

        @Override
        public void setPair(boolean visibility, boolean isSelected) {
            // Checkbox visibility and checked state are set independently, so a hidden checkbox
            // still carries isSelected, and the row's selected state follows it too.
            this.checkBox.setVisibility(visibility ? View.VISIBLE : View.GONE);
            this.checkBox.setChecked(isSelected);
            this.itemView.setSelected(isSelected);
        }

        @Override
        public void setName(String name) {
            nameView.setText(name);
        }

        @Override
        public void onLevel(int color) {
            leftIcon.setColorFilter(color);
        }

        @Override
        public void setActive(boolean isActive) {
            flagIcon.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDecision(boolean visibility, SensorStatus.HealthLevel level) {
            // When the icon is hidden its previous image is left in place and is replaced only
            // when shown. Any level other than the three named ones gets the generic icon.
            stateIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
            if (visibility) {
                switch (level) {
                    case HEALTHY:
                        stateIcon.setImageResource(Drawables.healthHealthy);
                        break;
                    case WARNING:
                        stateIcon.setImageResource(Drawables.healthWarning);
                        break;
                    case CRITICAL:
                        stateIcon.setImageResource(Drawables.healthCritical);
                        break;
                    default:
                        stateIcon.setImageResource(Drawables.healthOther);
                        break;
                }
            }

        }

        @Override
        public void onCount(int color) {
            rightIcon.setColorFilter(color);
        }

        @Override
        public void setFlags(boolean visibility, boolean current) {
            // onLevel and onCount tint these two icons; here only their visibility changes, so a
            // tint set earlier stays while the icon is hidden.
            leftIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
            rightIcon.setVisibility(current ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onValue(String description) {
            detailView.setText(description);

        }

        @Override
        public void onUpdate(SensorStatus status, int color) {
            // Each text falls back to N/A on its own: a null status gives N/A in all three, while
            // a status whose sequence value is -1 or lower shows N/A only for the value.
            String sequenceText = (status == null || status.getSequenceValue() <= -1) ? "N/A" : String.valueOf(status.getSequenceValue());
            // A new formatter on each call with a fixed English locale: year, abbreviated month,
            // day, with month names independent of the device language.
            String sequenceDateText = (status == null || status.getSequence() == null) ? "N/A" : new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH).format(status.getSequence());
            String healthText = status != null ? status.getHealth().toString() : "N/A";

            this.valueView.setText(sequenceText);
            this.dateView.setText(sequenceDateText);
            this.statusView.setText(healthText);
            // The health background colour is applied even when status is null, so the caller's
            // colour still shows behind N/A.
            this.statusView.setBackgroundColor(color);

        }
    }

}
