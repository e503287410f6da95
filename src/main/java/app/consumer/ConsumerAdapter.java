/*
 * Adapts the androidx.core.util.Consumer consumer to kotlinx FlowCollector: emit passes each value on, ignores the token and returns
 * Unit.INSTANCE.
 */
package app.consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Forwards each emitted value to the wrapped consumer. */
public final class ConsumerAdapter implements kotlinx.coroutines.flow.FlowCollector {
    public final androidx.core.util.Consumer consumer;

    public ConsumerAdapter(androidx.core.util.Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final Object emit(Object obj, Continuation token) {
        this.consumer.accept(obj);
        return Unit.INSTANCE;
    }
}
