/*
 * Shows a beacon list under a collapsible filter panel built from filterGroups, which maps each
 * FilterType to its TagChips. Expanding rebuilds the option chips and animates the panel open.
 * Collapsing reads the RSSI slider into rssiThreshold and moves checked chips into the
 * selectedChips strip. It then updates the label and asks the presenter to apply the filters. The
 * presenter reads the choice through getSnapshot and pushes changes back through refreshList,
 * updateItem and showCount. bindViews and setPresenter must both run before any listener fires,
 * since every handler uses views and the presenter.
 */
package app.beacon.ui2;

import app.res.R;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.MainController;
import app.beacon.TagChip;
import app.data.SessionState;
import app.beacon.ui.BasePresenter;
import app.json.ToastHelper;
import app.concurrent.Executors2;

import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconFilterFragment  extends Fragment implements SessionState, TagChip.OnChipCloseListener {
    protected BasePresenter presenter;
    protected CheckBox filterToggle;
    protected RecyclerView recyclerView;
    protected RelativeLayout filterPanel;
    protected LinearLayout filterContainer;
    protected LinearLayout optionsContainer;
    protected SearchView searchView;
    private AppCompatImageButton toggleButton;
    protected RecyclerView.Adapter adapter;
    private Button clearButton;
    /**
     * These types get a single-selection ChipGroup in the options panel, so at most one chip per
     * group can be checked there.
     */
    ArrayList singleSelectTypes = new ArrayList<>(Arrays.asList(FilterType.WATCH_STATUS, FilterType.ATTACHED_STATUS));
    private SeekBar rssiSeekBar;
    private TextView rssiValue;
    protected TextView resultsText;
    private TextView filterLabel;
    private SwipeRefreshLayout swipeRefresh;
    protected final String noFilterText = "No Filter";
    /**
     * Set true at the start of expand, but set false only when the collapse runnable actually runs
     * on the main thread.
     */
    private boolean expanded = false;
    private ValueAnimator collapseAnimator;
    /**
     * -100 is the "no RSSI filter" sentinel. isActive compares against it and closing the RSSI
     * chip restores it. The slider holds the negated value, so progress 70 means -70.
     */
    private int rssiThreshold = -100;
    /**
     * Insertion order is kept, so the options panel, the snapshot and the selected strip all list
     * the types in the same order.
     */
    protected final LinkedHashMap<FilterType, List<TagChip>> filterGroups = new LinkedHashMap<>();
    protected ChipGroup selectedChips;

    public enum FilterType {
        TYPE("Type"), HARDWARE("Hardware"), FIRMWARE("Firmware"), UUID("Uuid"), MAJOR("Major"), MINOR("Minor"), RSSI("Rssi"),
        LAST_SEEN("Last seen date"), BATT_DATE("Batt date"), BATT_LEVEL("Batt level"), BATT_STATUS("Batt status"),
        FLOOR("Floor"), ZONE("Zone"), INSTALLED("Install status"), MAC_RANGE("Mac range"), WATCH_STATUS("Watch status"), ATTACHED_STATUS("Attached status");

        public final String label;

        FilterType(String label) {
            this.label = label;
        }
    }
    /**
     * The refresh indicator is cleared as soon as presenter.refresh() returns.
     */
    private void refreshData() {
        presenter.refresh();
        // stop the refresh indicator
        swipeRefresh.setRefreshing(false);
    }

    private void scheduleRefresh() {
        // Posting to the main looper runs the refresh on a later pass instead of inside the swipe
        // callback.
        new Handler(Looper.getMainLooper()).post(this::refreshData);
    }
    @Override
    public void clearState() {
        ((MainController.MainView2)getActivity()).clearState();
    }

    @Override
    public Map getSnapshot() {
        // A new map is built on each call. Only types with at least one checked chip get an entry,
        // so the map is empty when nothing is checked and RSSI is inactive.
        Map<FilterType, List<TagChip>> checkedItemGroups = new LinkedHashMap<>();

        // Iterate over the filterGroups LinkedHashMap
        for (Map.Entry<FilterType, List<TagChip>> entry : filterGroups.entrySet()) {
            // Iterate over the list of TagChip objects
            for (TagChip tagChip : entry.getValue()) {
                if (tagChip.isChecked()) {
                    // Add the checked item to the list of checked items for the group
                    if (!checkedItemGroups.containsKey(entry.getKey())) {
                        // The double-brace block makes an anonymous ArrayList that starts with
                        // this first checked chip. Later chips of the same type are appended
                        // below.
                        checkedItemGroups.put(entry.getKey(), new ArrayList<TagChip>() {{
                            add(tagChip);
                        }});
                    } else {
                        checkedItemGroups.get(entry.getKey()).add(tagChip);
                    }
                }
            }
        }

        // RSSI is not kept in filterGroups. It is added as a new, checked chip whose text is the
        // threshold, for example "-70".
        if(isActive()) {
            checkedItemGroups.put(FilterType.RSSI, new ArrayList<TagChip>() {{
                add(createRssiChip());
                get(0).setChecked(true);
            }});
        }
        return checkedItemGroups;
    }

    @Override
    public void setSearchQuery(String query) {
        // Passing true submits the query, which fires the SearchView's submit listener.
        searchView.setQuery(query, true);
    }

    // animate collapse when toggled
    protected void collapseFilterPanel() {
        // The work is handed to the main-thread executor because every step touches views, so
        // collapse can be requested from any thread.
        Executors2.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                // read the RSSI threshold from the slider
                rssiThreshold = - rssiSeekBar.getProgress();
                // show selected items
                refreshSelectedChips();
                // change status
                expanded = false;
                // hide the panel
                ValueAnimator animator = ValueAnimator.ofInt(filterContainer.getHeight(), 0);
                // Kept so that an expand started mid-collapse can cancel this animation.
                collapseAnimator = animator;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        // Each frame writes a fixed pixel height, and requestLayout makes it take
                        // effect.
                        filterContainer.getLayoutParams().height = value;
                        filterContainer.requestLayout();
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // ValueAnimator.cancel() also ends the animation, so this fires on cancel
                        // as well and hides the container.
                        filterContainer.setVisibility(View.GONE); // Ocultar después de animación
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                animator.setDuration(500);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                toggleButton.setImageResource(R.drawable.ic_expand);
                // The label is computed after the threshold and strip are updated, so it reflects
                // the new selection. The presenter applies the filters last.
                updateFilterLabel();
                // apply the selected filters
                presenter.applyFilters();
            }
        });

    }
    // animate expand when toggled
    protected void expandFilterPanel() {
        // set status
        expanded = true;
        // Cancel must come before the VISIBLE call. Otherwise the cancelled collapse's end
        // callback would set GONE afterwards.
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
        }
        filterContainer.setVisibility(View.VISIBLE);
        // Limpiamos y construimos las opciones de filtro
        optionsContainer.removeAllViews();
        // Options are rebuilt from filterGroups on every expand. Clearing first stops the previous
        // ScrollView from stacking up.
        buildFilterOptions();
        // Medir la altura de la vista antes de animar
        filterContainer.measure(View.MeasureSpec.makeMeasureSpec(((View) filterContainer.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = filterContainer.getMeasuredHeight();
        // Establecer la altura inicial a cero
        filterContainer.getLayoutParams().height = 0;
        filterContainer.requestLayout();

        // Animar la altura de 0 a targetHeight
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                filterContainer.getLayoutParams().height = value;
                filterContainer.requestLayout();
            }
        });
        animator.setDuration(500); // Duración de la animación (500ms)
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        toggleButton.setImageResource(R.drawable.ic_collapse);
    }

    @Override
    public void refreshList() {
        // Posting to the RecyclerView moves the update onto the UI thread, whatever thread the
        // presenter calls from.
        recyclerView.post(this::updateFromPresenter);
    }

    protected TagChip createRssiChip() {
        // A new chip is made on each call, holding the current threshold as text, for example
        // "-100" or "-75".
        return new TagChip(getContext(), this, FilterType.RSSI, String.valueOf(getPosition()));
    }
    @Override
    public void showMessage(String message) {
        ToastHelper.show(getContext(), message, 0);
    }

    // Método para construir las opciones de filtro dinámicamente
    protected void buildFilterOptions() {
        // Crear el ScrollView que permitirá scroll si el contenido excede el límite
        ScrollView scrollView = new ScrollView(getContext());
        ViewGroup.MarginLayoutParams scrollViewParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);

        // Crear un LinearLayout vertical dentro del ScrollView
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 20, 20, 20);

        // Generar los TextViews y los ChipGroups
        for (Map.Entry<FilterType, List<TagChip>> entry : filterGroups.entrySet()) {
            // Crear el TextView para el título del grupo
            TextView titleView = new TextView(getContext());
            titleView.setText(entry.getKey().label);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            mainLayout.addView(titleView, scrollViewParams);

            // Crear el ChipGroup para los items
            ChipGroup chipGroup = new ChipGroup(getContext());
            // Watch and attached status are single-choice, so checking one chip unchecks its
            // siblings.
            if(singleSelectTypes.contains(entry.getKey())) {
                chipGroup.setSingleSelection(true);
            }
            
            for (TagChip chip : entry.getValue()) {
                // remove from other parent if exist
                ViewGroup parent = (ViewGroup) chip.getParent();
                if (parent != null) {
                    parent.removeView(chip);
                }
                // set no removable
                chip.setRemovable(false);
                // add to selected parent
                chipGroup.addView(chip);
            }

            // Crear un HorizontalScrollView para envolver el ChipGroup
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
            ViewGroup.LayoutParams chipGroupScrollViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // set chip group into scroll view
            horizontalScrollView.addView(chipGroup, chipGroupScrollViewParams);

            // add the horizontal scroll view
            mainLayout.addView(horizontalScrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Add view to scroll view
        scrollView.addView(mainLayout);
        // Add the scroll view
        optionsContainer.addView(scrollView);

        // Configurar el slider RSSI
        rssiSeekBar.setProgress(-rssiThreshold);
        rssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            // Actualizar el valor del TextView cuando cambie el SeekBar
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 60 is shown as "-60 dBm".
                rssiValue.setText("-" + progress + " dBm");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void notifyItemAt(int position) {
        try {
            // Any exception thrown here, including the one a still-null adapter causes, is caught
            // and ignored.
            adapter.notifyItemChanged(position);
        } catch (Exception e) { }
    }
    @Override
    public void updateItem(int idx) {
        // idx is captured in the lambda, so the notification runs later on the UI thread with that
        // position.
        recyclerView.post(() -> notifyItemAt(idx));
    }

    @Override
    public void showCount(int visible, int totals) {
        // Shows, for example, "12/40" for 12 visible out of 40.
        resultsText.setText(visible + "/" + totals);
    }
    private void updateFromPresenter() {
        try {
            // The checkbox mirrors the presenter's state. The adapter may still be null if none
            // has been assigned.
            filterToggle.setChecked(presenter.isToggleChecked());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e){}
    }

    protected void bindViews(View view) {
        // get view references
        filterPanel = view.findViewById(R.id.filterPanel);
        resultsText = view.findViewById(R.id.resultsText);
        swipeRefresh = view.findViewById(R.id.swiper);

        // toggle checkbox listener
        filterToggle = view.findViewById(R.id.filterToggle);
        // A click listener fires only on user taps, so setChecked in updateFromPresenter does not
        // call back into the presenter.
        filterToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filterToggle.isChecked()) {
                    presenter.onToggleChecked();
                }
                else {
                    presenter.onToggleUnchecked();
                }
            }
        });

        // Configura el botón de home
        View homeButton = view.findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goHome();
            }
        });

        // Set filter toggle listener
        toggleButton = view.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view argument is unused, so null is passed. clearButton below goes through
                // the same toggle.
                toggleFilterPanel(null);
            }
        });

        // Obtiene las referencias a los elementos de la UI
        filterContainer = view.findViewById(R.id.filterContainer);
        optionsContainer = view.findViewById(R.id.optionsContainer);
        rssiSeekBar = view.findViewById(R.id.rssiSeekBar);
        rssiValue = view.findViewById(R.id.rssiValue);
        filterLabel = view.findViewById(R.id.filterLabel);
        selectedChips = view.findViewById(R.id.selectedChips);

        // Configurar el SwipeRefreshLayout
        // set the pull distance that triggers a refresh
        swipeRefresh.setDistanceToTriggerSync(500);
        swipeRefresh.setOnRefreshListener(this::scheduleRefresh);

        // Botón que también alterna el panel de filtros
        clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterPanel(null);
            }
        });
    }

    @Override
    public int getPosition () {
        // Returns the RSSI threshold: a negative dBm value, or -100 when the filter is off.
        return rssiThreshold;
    }

    @Override
    public boolean isActive() {
        return rssiThreshold != -100;
    }

    @Override
    public void onChipClosed(TagChip chip) {
        // change state
        Executors2.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                // Closing the RSSI chip resets the threshold so isActive turns false. Every chip,
                // RSSI included, is then passed to the presenter, and the strip and label are
                // rebuilt.
                if(chip.getChipData().first == FilterType.RSSI) {
                    rssiThreshold = -100;
                }
                presenter.removeFilter(chip);
                refreshSelectedChips();
                updateFilterLabel();
            }
        });
    }
    @Override
    public void onUpdate() {
        // filterPanel is null until bindViews runs, so this call is ignored before then.
        if(filterPanel == null) return;
        // hide the panel
        filterPanel.setVisibility(View.GONE);
    }
    @Override
    public boolean isReady() {
        // True when any chip is checked or RSSI is active. Each call builds a full snapshot,
        // including a new RSSI chip.
        return !getSnapshot().isEmpty();
    }

    @Override
    public void showFilterPanel() {
        if(filterPanel == null) return;
        // show the panel
        filterPanel.setVisibility(View.VISIBLE);
    }

    public void setPresenter(BasePresenter presenter) {
        this.presenter = presenter;
    }
    // Método para manejar clics en el toggle para expandir o contraer
    public void toggleFilterPanel(View view) {
        // The choice follows the expanded flag, which collapse clears only once its posted
        // runnable runs.
        if (expanded) {
           // collapse the filter panel
            collapseFilterPanel();
        } else {
            // expand the filter panel
            expandFilterPanel();
        }
    }

    // refresh the chips shown as selected
    protected void refreshSelectedChips() {
        // clear existing chips
        selectedChips.removeAllViews();
        // loop filters
        Iterator it = filterGroups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FilterType, List<TagChip>> pair = (Map.Entry)it.next();
            // Loop through the list of TagChip objects in this group
            for (TagChip tagChip : pair.getValue()) {
                if(tagChip.isChecked()) {
                    // Set the chip to removable
                    tagChip.setRemovable(true);
                    // remove from other parent if exist
                    if (tagChip.getParent() != null) {
                        ((ViewGroup) tagChip.getParent()).removeView(tagChip);
                    }
                    // add to selected parent
                    selectedChips.addView(tagChip);
                }
            }
        }
        // The RSSI chip is made new on each call and added after all grouped chips.
        if(isActive()) {
            // RSSI
            TagChip chip = createRssiChip();
            // Set to removable again
            chip.setRemovable(true);
            // remove from other parent if exist
            if (chip.getParent() != null) {
                ((ViewGroup) chip.getParent()).removeView(chip);
            }
            selectedChips.addView(chip);
        }
    }

    // update label
    protected void updateFilterLabel() {
        // Shows "Filters" when isReady finds a checked chip or an active RSSI filter, and
        // noFilterText otherwise.
        filterLabel.setText(isReady() ? "Filters" : noFilterText);
    }
}
