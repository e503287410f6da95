/*
 * Static wrappers over newer Android APIs for accessibility collection metadata, window insets,
 * insets animation and process exit history, so callers reach those calls in one place.
 */
package app.display;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public abstract class PlatformCompat {
    /**
     * Describes a single-column list of rowCount rows by 1 column that is not hierarchical; for
     * example, 4 gives a 4×1 grid.
     */
    public static AccessibilityNodeInfo.CollectionInfo verticalCollectionInfo(int rowCount) {
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    /**
     * Asks for at most five recorded exits of the package; a pid of 0 means records from any
     * process.
     */
    public static List historicalExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 5);
    }

    /**
     * Describes a cell at rowIndex spanning one row, in column 0 with a column span of 1; heading
     * marks it as a header item.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo verticalCollectionItemInfo(int rowIndex, boolean heading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, heading);
    }

    public static void setWindowInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    /**
     * Mirror of the vertical form: one row by columnCount columns.
     */
    public static AccessibilityNodeInfo.CollectionInfo horizontalCollectionInfo(int columnCount) {
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    /**
     * Describes a cell in row 0 at columnIndex, spanning one row and one column.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo horizontalCollectionItemInfo(int columnIndex, boolean heading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, heading);
    }
}
