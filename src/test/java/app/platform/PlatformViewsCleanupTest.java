/*
 * Checks under Robolectric that PlatformViewsCleanup, when told of an engine restart, empties the
 * view maps of both the engine's platformViews and extraPlatformViews and clears the plugin
 * binding's listener.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsCleanupTest {
    @Test
    public void releaseDisposesEveryViewInBothArrays() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication(), null,
                new io.flutter.plugin.platform.PlatformViewsController(), true, false);
        // Two entries in one map and one in the other, so the test fails if either map is left
        // untouched.
        engine.platformViews.platformViews.put(3, "a");
        engine.platformViews.platformViews.put(7, "b");
        engine.extraPlatformViews.platformViews.put(1, "c");
        engine.pluginBinding.listener = new Object();

        new PlatformViewsCleanup(engine).onPreEngineRestart();

        assertEquals(0, engine.platformViews.platformViews.size());
        assertEquals(0, engine.extraPlatformViews.platformViews.size());
        assertNull(engine.pluginBinding.listener);
    }
}
