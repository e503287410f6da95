/*
 * Stand-in for the Flutter surface owner told of surface changes.
 */
package app.display;

import android.view.SurfaceHolder;

public interface SurfaceListener {
    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void surfaceCreated(SurfaceHolder holder);

    void surfaceDestroyed(SurfaceHolder holder);
}
