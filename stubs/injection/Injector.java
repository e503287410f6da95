/*
 * Stand-in for Flutter's FlutterInjector: one process-wide instance holding the loader.
 */
package injection;

import loader.EngineLoader;

public final class Injector {
    private static final Injector INSTANCE = new Injector();

    public final EngineLoader loader = new EngineLoader();

    public static Injector instance() {
        return INSTANCE;
    }
}
