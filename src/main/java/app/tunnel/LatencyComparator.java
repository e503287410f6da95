/*
 * Orders node indices by how long ago DedupCache recorded their tag under the given key, measured
 * from windowStartMs, with the oldest first.
 */
package app.tunnel;

import java.util.Comparator;

import app.reachability.DispatchFunction;

public final class LatencyComparator implements Comparator {
    public final String key;
    public final DispatchFunction source;
    public final long windowStartMs;

    public LatencyComparator(String key, DispatchFunction dispatchFunction, long windowStartMs) {
        this.key = key;
        this.source = dispatchFunction;
        this.windowStartMs = windowStartMs;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        // b's age is compared against a's, which gives descending order, and an index with no
        // recent entry counts as 0. For example, a aged 5000 ms and b absent gives 0 compared to
        // 5000, which is negative, so a sorts before b.
        int intValue = ((Number) b).intValue();
        String str = this.key;
        DispatchFunction dispatchFunction = this.source;
        long now = this.windowStartMs;
        Long recentLatency = DedupCache.recentLatency(str, dispatchFunction, now, intValue);
        long longValue = recentLatency != null ? recentLatency.longValue() : 0L;
        Long recentLatency2 = DedupCache.recentLatency(str, dispatchFunction, now, ((Number) a).intValue());
        return ((Comparable) Long.valueOf(longValue)).compareTo(Long.valueOf(recentLatency2 != null ? recentLatency2.longValue() : 0L));
    }
}
