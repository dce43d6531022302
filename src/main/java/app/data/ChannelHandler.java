package app.data;

/**
 * One box row of the quality-control lists, filled by the ChannelHub.
 */
public interface ChannelHandler {
    void onChannelName(String name);

    void onChannelId(int color);

    void setChannelOpen(boolean open);

    void setChannelMuted(boolean muted);

    void onChannelRange(int bad, int warning);

    void setSelection(boolean selectable, boolean selected);
}
