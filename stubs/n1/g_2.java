/*
 * Stand-in for Flutter's EventChannel.StreamHandler: a(sink) when a listener subscribes,
 * b() when it cancels.
 */
package n1;

public interface g_2 {
    void a(f_2 sink);

    void b();
}
