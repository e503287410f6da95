/*
 * Stand-in for Kotlin's CoroutineContext.plus folding function (type only here).
 */
package coroutines;

public final class ContextMerger {
    public final int kind;

    public ContextMerger(int kind) {
        this.kind = kind;
    }
}
