/*
 * Stand-in for Flutter's EventChannel.EventSink: a(event) sends one event to the listener.
 */
package n1;

public interface f_2 {
    void a(Object event);
}
