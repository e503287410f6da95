/*
 * Stand-in for the R8 outlines over the unboxed 1-based WorkInfo.State int: ordinal (ENQUEUED 1 -> 0,
 * RUNNING 2 -> 1, ... CANCELLED 6 -> 5) and isFinished (SUCCEEDED, FAILED or CANCELLED).
 */
package work;

public final class WorkStates {
    private WorkStates() {
    }

    public static int ordinal(int state) {
        if (state < 1 || state > 6) {
            throw new IllegalArgumentException("work state " + state);
        }
        return state - 1;
    }

    public static boolean isFinished(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
