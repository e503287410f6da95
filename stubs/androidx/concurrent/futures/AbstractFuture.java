/*
 * Stand-in for androidx.concurrent.futures AbstractFuture and its Listener and Waiter (types only
 * here).
 */
package androidx.concurrent.futures;

public class AbstractFuture {
    public static class Listener {
    }

    public static class Waiter {
    }
}
