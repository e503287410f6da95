/*
 * Stand-in for kotlin.Pair under its descriptive name; the same pair as t1.b_2.
 */
package base;

public class KeyValue extends t1.b_2 {
    public KeyValue(Object first, Object second) {
        super(first, second);
    }
}
