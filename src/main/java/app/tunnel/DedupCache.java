/*
 * Remembers when each config-and-tag pair was last recorded and reports how long ago that was;
 * LatencyComparator uses this for ordering.
 */
package app.tunnel;

import java.util.HashMap;

import app.reachability.DispatchFunction;

public final class DedupCache {
    public static final DedupCache INSTANCE = new DedupCache();
    public static final HashMap CACHE = new HashMap();

    public static String key(String config, String tag) {
        return config + "|" + tag;
    }

    // Age of the remembered entry, if it is younger than ten minutes.
    public static final Long recentLatency(String config, DispatchFunction tagOf, long now, int index) {
        // The tag comes from tagOf applied to the index. A missing key, a future timestamp or an
        // age of 600000 ms or more gives null. For example, an entry remembered at 1000 with now
        // at 61000 gives 60000.
        String cacheKey = key(config, (String) tagOf.invoke(index));
        Long ts = (Long) CACHE.get(cacheKey);
        if (ts != null) {
            long age = now - ts;
            if (0 <= age && age < 600000) {
                return age;
            }
        }
        return null;
    }

    public final synchronized void remember(long now, String config, String tag) {
        tag.getClass();
        CACHE.put(key(config, tag), now);
    }
}
