package app.data;

/**
 * The list side of the trackables list: it counts and binds the rows, takes the row taps, the
 * search text and the start.
 */
public interface StreamHandler {
    int getCount();

    void onRequest(int position, DetailedHandler holder);

    void onItemClick(int position);

    void onStreamB(String text);

    void onStreamD(String text);

    void start();
}
