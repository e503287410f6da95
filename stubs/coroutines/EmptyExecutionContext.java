/*
 * Stand-in for Kotlin's EmptyCoroutineContext: no elements, so fold gives back the initial value.
 */
package coroutines;

public final class EmptyExecutionContext implements ExecutionContext {
    public static final EmptyExecutionContext INSTANCE = new EmptyExecutionContext();

    @Override
    public Object fold(Object initial, ContextMerger operation) {
        return initial;
    }
}
