package app.beacon.ui;

import app.beacon.TagChip;

/**
 * Presenter of a filtered list screen: it answers the filter panel's select-all toggle, its home
 * button, and the chips applied or removed.
 */
public abstract class BasePresenter extends PresenterBase {

    public abstract void applyFilters();

    public abstract boolean isToggleChecked();

    public abstract void onToggleChecked();

    public abstract void onToggleUnchecked();

    public abstract void goHome();

    public abstract void removeFilter(TagChip chip);

    public void onViewsBound() {
    }

    public void onChipsRefreshed() {
    }
}
