/*
 * Stand-in for kotlin.Pair: two values, read as first and second.
 */
package t1;

public class b_2 {
    public final Object first;
    public final Object second;

    public b_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
