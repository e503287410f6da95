/*
 * Stand-in for androidx.concurrent.futures AbstractFuture (type only here).
 */
package futures;

public class PendingFuture {
}
