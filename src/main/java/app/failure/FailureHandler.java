package app.failure;

import app.coroutine.Continuation;

/**
 * Decides what a store does when its data is corrupt: returns a replacement value or throws.
 */
public interface FailureHandler {
    Object handle(FailureException exception, Continuation continuation);
}
