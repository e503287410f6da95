/*
 * Answers one PackageManager question chosen by kind: a system-feature flag as a Boolean, or, for
 * kind 3, the package that handles the home screen.
 */
package app.device;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import kotlin.jvm.functions.Function0;

public final class FeatureProbe implements Function0 {
    public final int kind; // 0 = leanback, 1 = touchscreen, 2 = Fire TV, 3 = home package, 4 = leanback only, other = television
    public final PackageManager packageManager;

    public FeatureProbe(PackageManager packageManager, int kind) {
        this.kind = kind;
        this.packageManager = packageManager;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0 to 4 falls to the default and checks the television feature, so an
        // unknown kind still returns that flag.
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.software.leanback"));
            case 1:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.hardware.touchscreen"));
            case 2:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("amazon.hardware.fire_tv"));
            case 3:
                // Resolves the activity that would answer a MAIN intent in the HOME category. No
                // match, or a match without activityInfo, returns null, which readString turns
                // into "".
                Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
                ResolveInfo resolveInfo = this.packageManager.resolveActivity(intent, 65536);
                ActivityInfo activityInfo = resolveInfo != null ? resolveInfo.activityInfo : null;
                if (activityInfo != null) {
                    return activityInfo.packageName;
                }
                return null;
            case 4:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.software.leanback_only"));
            default:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.hardware.type.television"));
        }
    }
}
