/*
 * Immutable pair of two booleans with no equality or hashing of its own.
 */
package app.tunnel;

public final class FlagPair {
    public final boolean first;
    public final boolean second;
    public FlagPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
