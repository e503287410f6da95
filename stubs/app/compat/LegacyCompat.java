/*
 * Stand-in for the library's strategy below SDK 34.
 */
package app.compat;

public final class LegacyCompat implements CompatImpl {
}
