/*
 * Adapts the m.a_2 consumer to p2.f_2: a passes each value on, ignores the token and returns
 * t1.g_2.a.
 */
package app.consumer;

/** Forwards each emitted value to the wrapped consumer. */
public final class ConsumerAdapter implements p2.f_2 {
    public final m.a_2 consumer;

    public ConsumerAdapter(m.a_2 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object a(Object obj, y1.b_2 token) {
        this.consumer.accept(obj);
        return t1.g_2.a;
    }
}
