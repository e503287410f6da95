/*
 * Stand-in for an R8 outline: d = WorkInfo.State
 * isFinished on the unboxed state (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED,
 * 6 CANCELLED).
 */
package b1;

public final class j_2 {
    public static boolean d(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
