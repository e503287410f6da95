/*
 * Stand-in for androidx.work.impl.utils.futures.SettableFuture: set once, get
 * with a timeout. get() declares no ExecutionException (UpdateManager.findLatestWork catches only
 * InterruptedException and TimeoutException); a failure set with setException is rethrown
 * unchecked.
 */
package androidx.work.impl.utils.futures;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SettableFuture {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Object value;
    private volatile Throwable failure;

    public synchronized boolean set(Object value) {
        if (done.getCount() == 0) {
            return false;
        }
        this.value = value;
        done.countDown();
        return true;
    }

    public synchronized boolean setException(Throwable failure) {
        if (done.getCount() == 0) {
            return false;
        }
        this.failure = failure;
        done.countDown();
        return true;
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no result in " + timeout + " " + unit);
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return value;
    }
}
