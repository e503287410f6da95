/*
 * Stand-in for kotlin.jvm.functions.Function2: g is invoke.
 */
package e2;

public interface p_2 {
    Object g(Object first, Object second);
}
