/*
 * Watches content changes and asks the FlutterView to refresh, but only while that view has a
 * surface.
 */
package app.display;

import android.database.ContentObserver;
import android.os.Handler;
import io.flutter.embedding.android.FlutterView;

public final class SettingsObserver extends ContentObserver {
    public final FlutterView host;

    public SettingsObserver(FlutterView hostView, Handler handler) {
        super(handler);
        this.host = hostView;
    }

    @Override // android.database.ContentObserver
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // With no surface there is nothing to refresh, so the change is ignored.
        if (this.host.surface == null) {
            return;
        }
        this.host.refresh();
    }
}
