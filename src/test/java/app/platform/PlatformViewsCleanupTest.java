package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsCleanupTest {
    @Test
    public void releaseDisposesEveryViewInBothArrays() {
        Engine engine = new Engine(RuntimeEnvironment.getApplication(), null,
                new io.flutter.plugin.platform.j_2(), true, false);
        engine.platformViews.n.put(3, "a");
        engine.platformViews.n.put(7, "b");
        engine.extraPlatformViews.j.put(1, "c");
        engine.pluginBinding.listener = new Object();

        new PlatformViewsCleanup(engine).release();

        assertEquals(0, engine.platformViews.n.size());
        assertEquals(0, engine.extraPlatformViews.j.size());
        assertNull(engine.pluginBinding.listener);
    }
}
