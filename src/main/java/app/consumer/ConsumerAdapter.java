/*
 * Adapts the m.a_2 consumer to kotlinx FlowCollector: emit passes each value on, ignores the token and returns
 * kotlin.Unit.INSTANCE.
 */
package app.consumer;

/** Forwards each emitted value to the wrapped consumer. */
public final class ConsumerAdapter implements kotlinx.coroutines.flow.FlowCollector {
    public final m.a_2 consumer;

    public ConsumerAdapter(m.a_2 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation token) {
        this.consumer.accept(obj);
        return kotlin.Unit.INSTANCE;
    }
}
