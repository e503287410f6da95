/*
 * Stand-in for kotlin.collections.ArrayDeque under its R8 names: the ring buffer of
 * collections.IndexedDeque, with the size also kept in field d.
 */
package u1;

public final class g_2 extends collections.IndexedDeque {
    public int d;

    @Override
    protected void sized() {
        d = count;
    }
}
