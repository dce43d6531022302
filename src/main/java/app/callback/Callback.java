/*
 * Single-method contract: open(id, request) returns a Session; both nested types are empty.
 */
package app.callback;

public interface Callback {
    interface Request {}
    interface Session {}
    Session open(String id, Request request);
}
