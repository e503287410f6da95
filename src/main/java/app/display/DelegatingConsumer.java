/*
 * Routes a window-layout value to one of two targets chosen by kind, casting both the target and
 * the value on each call.
 */
package app.display;

import io.flutter.embedding.android.FlutterView;

public final class DelegatingConsumer implements androidx.core.util.Consumer {
    public final int kind;
    public final Object target;

    public DelegatingConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (this.kind) {
            case 0:
                FlutterView view = (FlutterView) this.target;
                view.setWindowInfoListenerDisplayFeatures((androidx.window.layout.WindowLayoutInfo) value);
                return;
            // Any kind other than 0 treats the target as a LayoutListener; a target of the wrong
            // type throws ClassCastException.
            default:
                windowinfo.LayoutListener listener = (windowinfo.LayoutListener) this.target;
                listener.onLayout((androidx.window.layout.WindowLayoutInfo) value);
                return;
        }
    }
}
