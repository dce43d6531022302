package app.provider;

/**
 * Hands out a value when asked; a factory reads it on each call.
 */
public interface ValueProvider {
    Object get();
}
