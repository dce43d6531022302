package app.inject;

/**
 * A factory that builds a new instance on each call, from the values of its providers.
 */
public interface ProviderFactory {
    Object get();
}
