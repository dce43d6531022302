package app.data;

import java.util.Collection;

/**
 * The toolbar of the beacon install panel: one visibility setter per widget, the label field's
 * text, hint, error, suggestions and action label, and the progress text.
 */
public interface PlaybackListener {
    void setVisible2(boolean visible);

    void setEnabled2(boolean visible);

    void setSelected2(boolean visible);

    void setDragging(boolean visible);

    void setBuffering(boolean visible);

    void setCollapsed(boolean visible);

    void setMuted(boolean visible);

    void setAnimated(boolean enabled);

    void setHighlighted(boolean visible);

    void setExpanded(boolean visible);

    void setLooping(boolean visible);

    void setLocked(boolean visible);

    void setShuffling(boolean visible);

    void setScrolling(boolean visible);

    void setPlaying(boolean visible);

    void setDimmed(boolean visible);

    void setRepeating(boolean visible);

    void setFocused(boolean visible);

    void onTrackChanged(String text, int textColor);

    void onProgressChanged(String hint, int hintTextColor);

    void onQueueUpdated(Collection labels);

    void onArtistChanged(String actionLabel);

    void onAlbumChanged(String text);

    void onTitleChanged(String error);

    void onSeekRange(int progress, int max);

    void onReset();

    void onStart();

    void onFinish();
}
