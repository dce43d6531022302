/*
 * A FailureHandler whose handle never returns: it rethrows the given FailureException unchanged
 * and ignores the continuation.
 */
package app.throwing;

import app.coroutine.Continuation;
import app.failure.FailureException;
import app.failure.FailureHandler;

public final class ThrowingHandler implements FailureHandler {
    @Override
    public Object handle(FailureException exception, Continuation continuation) {
        // sneakyThrow throws before it returns, so this outer throw is never reached; it only lets
        // handle end without a return value.
        throw ThrowingHandler.<RuntimeException>sneakyThrow(exception);
    }

    // Rethrows the given throwable without requiring a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
