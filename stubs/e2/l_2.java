/*
 * Stand-in for kotlin.jvm.functions.Function1: h is invoke, apply calls it.
 */
package e2;

public interface l_2 {
    Object h(Object value);

    default Object apply(Object value) {
        return h(value);
    }
}
