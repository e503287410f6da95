/*
 * Holds one value, possibly null, so that "no value stored" and "a stored null" differ.
 */
package app.holder;

public final class CallbackRef {
    public final Object callback;

    public CallbackRef(Object callback) {
        this.callback = callback;
    }
}
