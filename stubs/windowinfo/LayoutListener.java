/*
 * Stand-in for androidx.window's layout-info listener.
 */
package windowinfo;

public interface LayoutListener {
    void onLayout(e0.k_2 layoutInfo);
}
