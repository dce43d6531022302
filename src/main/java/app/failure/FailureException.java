package app.failure;

/**
 * Thrown when stored data can't be read back (corrupt contents).
 */
public class FailureException extends Exception {
}
