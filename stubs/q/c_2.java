/*
 * Stand-in for the R8 outline of WorkInfo.State.ordinal() on the unboxed 1-based state int
 * (minified q.c_2): ENQUEUED 1 -> 0, RUNNING 2 -> 1, ... CANCELLED 6 -> 5.
 */
package q;

public final class c_2 {
    private c_2() {
    }

    public static int a(int state) {
        if (state < 1 || state > 6) {
            throw new IllegalArgumentException("work state " + state);
        }
        return state - 1;
    }
}
