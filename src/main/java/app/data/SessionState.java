package app.data;

import java.util.Map;

/**
 * The screen side of a filtered list: its filter snapshot, counts and refreshes.
 */
public interface SessionState {
    void clearState();

    Map<?, ?> getSnapshot();

    void setSearchQuery(String query);

    void refreshList();

    void showMessage(String message);

    void updateItem(int index);

    void showCount(int visible, int total);

    int getPosition();

    boolean isActive();

    void onUpdate();

    boolean isReady();

    void showFilterPanel();
}
