/*
 * Stand-in for Flutter's DartExecutor.DartEntrypoint: the bundle path and the Dart function to run.
 */
package dart;

public final class Entrypoint {
    public final String bundlePath;
    public final String function;

    public Entrypoint(String bundlePath, String function) {
        this.bundlePath = bundlePath;
        this.function = function;
    }
}
