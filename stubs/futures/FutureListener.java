/*
 * Stand-in for androidx.concurrent.futures AbstractFuture.Listener (type only here).
 */
package futures;

public class FutureListener {
}
