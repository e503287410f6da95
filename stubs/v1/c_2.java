/*
 * Stand-in for kotlin.collections.builders.ListBuilder: a growable list with an initial capacity.
 */
package v1;

public final class c_2 extends java.util.ArrayList {
    public c_2(int capacity) {
        super(capacity);
    }
}
