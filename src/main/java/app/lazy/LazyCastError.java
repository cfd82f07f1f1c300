/*
 * ClassCastException subtype that carries only a caller-supplied message.
 */
package app.lazy;

public final class LazyCastError extends ClassCastException {
    public LazyCastError(String message) {
        super(message);
    }
}
