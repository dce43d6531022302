package app.data;

/**
 * The list side of the trackables list: search text and start.
 */
public interface StreamHandler {
    void onStreamB(String text);

    void onStreamD(String text);

    void start();
}
