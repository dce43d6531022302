/*
 * Each get() call reads a Context and a second value from the two stored providers, then builds a
 * new GeofenceTimeoutHelper. create and the constructor only store the providers.
 */
package app.factories;

import android.content.Context;

import app.inject.ProviderFactory;
import app.provider.ValueProvider;

public final class DoubleProviderFactory implements ProviderFactory {
    private final ValueProvider contextProvider;
    private final ValueProvider dataProvider;

    public DoubleProviderFactory(ValueProvider contextProvider, ValueProvider dataProvider) {
        this.contextProvider = contextProvider;
        this.dataProvider = dataProvider;
    }

    public static DoubleProviderFactory create(ValueProvider contextProvider, ValueProvider dataProvider) {
        return new DoubleProviderFactory(contextProvider, dataProvider);
    }

    public static GeofenceTimeoutHelper newInstance(Context context, Object sessionReset) {
        // The second argument must be a SessionReset, such as one built by TripleProviderFactory,
        // or this cast throws ClassCastException.
        return new GeofenceTimeoutHelper(context, (SessionReset) sessionReset);
    }

    @Override
    public GeofenceTimeoutHelper get() {
        return newInstance((Context) this.contextProvider.get(), this.dataProvider.get());
    }
}
