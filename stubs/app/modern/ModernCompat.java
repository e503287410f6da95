/*
 * Stand-in for the library's strategy from SDK 34 on.
 */
package app.modern;

public final class ModernCompat implements app.compat.CompatImpl {
}
