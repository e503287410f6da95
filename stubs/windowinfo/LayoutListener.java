/*
 * Stand-in for androidx.window's layout-info listener.
 */
package windowinfo;

public interface LayoutListener {
    void onLayout(androidx.window.layout.WindowLayoutInfo layoutInfo);
}
