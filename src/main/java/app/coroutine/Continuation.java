package app.coroutine;

/**
 * The rest of a suspended computation, handed to a suspending call.
 */
public interface Continuation {
}
