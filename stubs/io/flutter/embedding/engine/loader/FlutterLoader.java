/*
 * Stand-in for Flutter's FlutterLoader: startInitialization fills appInfo (bundle path
 * "flutter_assets"); ensureInitializationComplete requires it to have run.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    public volatile AppInfo appInfo;

    /** Stand-in for FlutterApplicationInfo. */
    public static final class AppInfo {
        public final String bundlePath;

        public AppInfo(String bundlePath) {
            this.bundlePath = bundlePath;
        }
    }

    public void startInitialization(Context context) {
        if (appInfo == null) {
            appInfo = new AppInfo("flutter_assets");
        }
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        if (appInfo == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }
}
