/*
 * Static one-call wrappers for APIs found on newer Android releases: rounded screen corners read
 * from insets, expedited jobs, package-installer session options and surface transactions tied to
 * the next draw.
 */
package app.display;

import android.app.job.JobInfo;
import android.content.pm.PackageInstaller;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class SystemApiHelper {
    /**
     * The corner positions used by these four methods run clockwise: 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left. Each result may be null when the display reports no rounding
     * for that corner.
     */
    public static RoundedCorner topLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(0);
    }

    public static void markExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    public static void setUserActionNotRequired(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(2);
    }

    /**
     * The transaction is applied together with the next frame drawn by the attached surface, not
     * at once.
     */
    public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static RoundedCorner topRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(1);
    }

    public static RoundedCorner bottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(2);
    }

    public static RoundedCorner bottomLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(3);
    }
}
