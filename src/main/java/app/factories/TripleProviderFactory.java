/*
 * Each get() call reads a Context and two SessionSource values from the stored providers and
 * builds a new SessionReset from them. create and the constructor only store the providers;
 * nothing is read until get().
 */
package app.factories;

import android.content.Context;

import app.inject.ProviderFactory;
import app.provider.ValueProvider;
import app.session.SessionSource;

public final class TripleProviderFactory implements ProviderFactory {
    private final ValueProvider contextProvider;
    private final ValueProvider dataProvider;
    private final ValueProvider settingsProvider;

    public TripleProviderFactory(ValueProvider contextProvider, ValueProvider dataProvider, ValueProvider settingsProvider) {
        this.contextProvider = contextProvider;
        this.dataProvider = dataProvider;
        this.settingsProvider = settingsProvider;
    }

    public static TripleProviderFactory create(ValueProvider contextProvider, ValueProvider dataProvider, ValueProvider settingsProvider) {
        return new TripleProviderFactory(contextProvider, dataProvider, settingsProvider);
    }

    public static SessionReset newInstance(Context context, SessionSource data, SessionSource settings) {
        return new SessionReset(context, data, settings);
    }

    @Override
    public SessionReset get() {
        // Providers are read in order: the second fills the data argument and the third fills
        // settings. A provider yielding another type throws ClassCastException at its cast.
        return newInstance((Context) this.contextProvider.get(), (SessionSource) this.dataProvider.get(), (SessionSource) this.settingsProvider.get());
    }
}
