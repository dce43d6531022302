package util;

/**
 * A pair of two values, such as a beacon with its state or a hardware id with its firmware hash.
 * Both are read through the public fields first and second.
 */
public class BeaconEntry<F, S> {
    public final F first;
    public final S second;

    public BeaconEntry(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
