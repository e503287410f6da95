/*
 * Stand-in for Flutter's FlutterActivity: onCreate creates the engine (FlutterEngine.main) and hands it to
 * configureFlutterEngine, which a subclass overrides to set up its channels; onDestroy destroys it.
 * No view is rendered.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this, null, new io.flutter.plugin.platform.PlatformViewsController(), true, false);
        FlutterEngine.main = engine;
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            engine.destroy();
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
