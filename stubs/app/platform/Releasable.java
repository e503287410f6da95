/*
 * Stand-in for Flutter's FlutterEngine.EngineLifecycleListener: release = onPreEngineRestart,
 * onReattach = onEngineWillDestroy.
 */
package app.platform;

public interface Releasable {
    void release();

    void onReattach();
}
