/*
 * Stand-in for androidx.window.layout.WindowLayoutInfo (type only).
 */
package androidx.window.layout;

public class WindowLayoutInfo {
}
