/*
 * Stand-in for androidx.core.util.Consumer.
 */
package m;

public interface a_2 {
    void accept(Object value);
}
