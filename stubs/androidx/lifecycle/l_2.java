/*
 * Stand-in for Kotlin's precondition helpers (require / throw IllegalArgumentException):
 * j(message) throws with the message, c(value, prefix) throws with prefix + value.
 */
package androidx.lifecycle;

public final class l_2 {
    public static void j(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void c(Object value, String prefix) {
        throw new IllegalArgumentException(prefix + value);
    }
}
