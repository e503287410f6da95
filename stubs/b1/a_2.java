/*
 * Stand-in for an R8 outline (Kotlin stdlib helper) called before NotificationChannel use; it carries no work of its own here.
 */
package b1;

public final class a_2 {
    public static void n() {
    }
}
