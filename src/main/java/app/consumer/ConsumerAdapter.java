/*
 * Adapts the androidx.core.util.Consumer consumer to kotlinx FlowCollector: emit passes each value on, ignores the token and returns
 * kotlin.Unit.INSTANCE.
 */
package app.consumer;

/** Forwards each emitted value to the wrapped consumer. */
public final class ConsumerAdapter implements kotlinx.coroutines.flow.FlowCollector {
    public final androidx.core.util.Consumer consumer;

    public ConsumerAdapter(androidx.core.util.Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation token) {
        this.consumer.accept(obj);
        return kotlin.Unit.INSTANCE;
    }
}
