/*
 * Keeps per-activity listener sets and routes activity results to the registered delegates that
 * hold a pending callback for the request code.
 */
package app.platform;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.text.ProcessTextPlugin;

public final class ActivityBinding implements ActivityPluginBinding {
    public final Activity activity;
    public final HashSet<Object> permissionListeners = new HashSet<>();
    public final HashSet<ProcessTextPlugin> activityResultDelegates = new HashSet<>();
    public final HashSet<Object> newIntentListeners = new HashSet<>();
    public final HashSet<Object> userLeaveHintListeners = new HashSet<>();
    public final HashSet<Object> detachedListeners = new HashSet<>();

    public ActivityBinding(Activity activity, androidx.lifecycle.Lifecycle lifecycle) {
        new HashSet<>();
        this.activity = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /** Hands the processed text to every delegate waiting on this request code; returns whether any was waiting. */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Iterates over a copy, so a delegate callback can change the set without breaking the
        // loop.
        Iterator it = new HashSet<>(this.activityResultDelegates).iterator();
        boolean handled = false;
        while (it.hasNext()) {
            HashMap map = ((ProcessTextPlugin) it.next()).requestsByCode;
            if (map.containsKey(requestCode)) {
                // -1 is Activity.RESULT_OK; any other result code delivers null, and with
                // RESULT_OK the intent must be non-null.
                String stringExtra = resultCode == -1 ? intent.getStringExtra("android.intent.extra.PROCESS_TEXT") : null;
                // Each matched entry is removed, so one request code is answered once per
                // delegate, and several delegates may all match.
                handled = true;
                ((MethodChannel.Result) map.remove(Integer.valueOf(requestCode))).success(stringExtra);
            }
        }
        return handled;
    }
}
