/*
 * Stand-in for an R8 outline group (Kotlin stdlib helpers): h = one 31-chain hash step, j = label followed by a number, d = WorkInfo.State
 * isFinished on the unboxed state (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED,
 * 6 CANCELLED).
 */
package b1;

public final class j_2 {
    public static int h(String value, int acc, int factor) {
        return app.display.Format.combine(value, acc, factor);
    }

    public static String j(int value, String label) {
        return app.display.Format.prefixed(value, label);
    }

    public static boolean d(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
