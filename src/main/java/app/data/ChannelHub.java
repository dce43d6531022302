package app.data;

import app.beacon.QcController;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The boxes of a quality-control run, as a flat list and as groups, for the lists that show them.
 */
public interface ChannelHub {
    void onTimestamp(long id);

    LinkedHashMap getRegistry();

    void bindHandler(int position, ChannelHandler handler);

    void onBatch(List boxes);

    QcController openChannel(int position);

    void routeChannel(int group, int child, ChannelHandler handler);

    int getChannelCount();

    QcController createChannel(int group, int child);
}
