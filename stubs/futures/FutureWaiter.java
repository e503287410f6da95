/*
 * Stand-in for androidx.concurrent.futures AbstractFuture.Waiter (type only here).
 */
package futures;

public class FutureWaiter {
}
