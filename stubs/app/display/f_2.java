/*
 * Stand-in for Flutter's FlutterActivity: onCreate creates the engine (Engine.main) and hands it to
 * configureFlutterEngine, which a subclass overrides to set up its channels; onDestroy destroys it.
 * No view is rendered.
 */
package app.display;

import android.app.Activity;
import android.os.Bundle;

import app.platform.Engine;

public class f_2 extends Activity {
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine(this, null, new io.flutter.plugin.platform.j_2(), true, false);
        Engine.main = engine;
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            engine.destroy();
        }
    }

    public void configureFlutterEngine(Engine flutterEngine) {
    }
}
