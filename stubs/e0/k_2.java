/*
 * Stand-in for androidx.window.layout.WindowLayoutInfo (type only).
 */
package e0;

public class k_2 {
}
