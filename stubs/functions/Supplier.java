/*
 * Stand-in for kotlin.jvm.functions.Function0 under the names its callers use: f and get are
 * each defaulted to the other (an implementer defines one of them), and now and perform call it.
 */
package functions;

public interface Supplier {
    default Object f() {
        return get();
    }

    default Object get() {
        return f();
    }

    default Object now() {
        return f();
    }

    default Object perform() {
        return f();
    }
}
