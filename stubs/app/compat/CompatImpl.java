/*
 * Stand-in for the library's SDK-dependent strategy interface.
 */
package app.compat;

public interface CompatImpl {
}
