/*
 * Stand-in for Kotlin's CoroutineContext: fold over its elements.
 */
package coroutines;

public interface ExecutionContext {
    Object fold(Object initial, ContextMerger operation);
}
