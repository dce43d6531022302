package app.data;

/**
 * The list side of a filtered device list: it counts and binds the rows, takes the row clicks and
 * the search text.
 */
public interface SessionHandler {
    int getCount();

    void onRequest(int position, DetailedHandler holder);

    void onItemClick(int position);

    void onPrimaryAction(int position);

    void onRetry(int position);

    void onMessage(String text);

    void onNameB(String text);

    void onNameD(String text);

    void start();

    void onDestroy();

    void onClose();
}
