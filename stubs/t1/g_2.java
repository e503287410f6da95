/*
 * Stand-in for kotlin.Unit: the single value a returned by tasks that yield nothing.
 */
package t1;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }
}
