/*
 * Gathers per-service routing counts for four service keys and builds a periodic report line from
 * them. serviceStats holds one ServiceCounters per key, in SERVICE_KEYS order. The public fields
 * sessions, v6Count and partial are filled in from outside this class. buildReport finds alert
 * reasons through activeServices, filters them against the suppressed set and formats the message.
 * It then zeroes every counter and closes the window, so the next period starts from nothing.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.device.DeviceInfoSupplier;
import app.concurrent.SerialExecutor;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class ServiceMonitor {

    /**
     * The constructor inserts these keys into a LinkedHashMap in this order, which fixes the order
     * of services in every report.
     */
    public static final List SERVICE_KEYS = ArraysKt.asList(new String[]{"tg", "yt", "ig", "wa"});

    public static final Object SERVICE_DOMAINS = MapsKt.mapOf(
            new Pair[]{
                    new Pair("tg", ArraysKt.asList(new String[]{"telegram.org", "t.me"})),
                    new Pair("yt", ArraysKt.asList(new String[]{"googlevideo.com", "youtube.com", "ytimg.com"})),
                    new Pair("ig", ArraysKt.asList(new String[]{"cdninstagram.com", "instagram.com", "fbcdn.net"})),
                    new Pair("wa", ArraysKt.asList(new String[]{"whatsapp.net", "whatsapp.com"}))
            }
    );

    public static final Set IPV4_PREFIXES = SetsKt.setOf(new String[]{"91.108", "149.154", "91.105", "185.76"});
    public static final Set IPV6_PREFIXES = SetsKt.setOf(new String[]{"2001:b28", "2001:67c", "2a0a:f280"});

    public final DeviceInfoSupplier clock;
    public final LinkedHashMap serviceStats = new LinkedHashMap();
    public int sessions;
    public int v6Count;
    public boolean v6Blocked;
    public boolean partial;
    public long windowStart;
    public long lastTouch;
    public final ArrayList pendingServices = new ArrayList();
    public Set suppressed;

    public ServiceMonitor(DeviceInfoSupplier clock) {
        this.clock = clock;
        for (Object key : SERVICE_KEYS) {
            this.serviceStats.put((String) key, new ServiceCounters());
        }
        this.windowStart = -1L;
        this.lastTouch = -1L;
        this.suppressed = SetsKt.emptySet();
    }

    public final ArrayList activeServices() {
        // The capacity is one more than the key count because every service plus v6 can become a
        // reason.
        ArrayList out = new ArrayList(SERVICE_KEYS.size() + 1);
        for (Map.Entry entry : (Set<Map.Entry>) this.serviceStats.entrySet()) {
            String key = (String) entry.getKey();
            ServiceCounters counters = (ServiceCounters) entry.getValue();
            // A service becomes a reason only when it had direct sessions; proxied or all counts
            // alone never raise one.
            if (counters.direct > 0) {
                out.add(key + "_direct");
            }
        }
        if (this.v6Count > 0 && !this.v6Blocked) {
            out.add("v6");
        }
        return out;
    }

    public final LogEntry buildReport(long now, String flushReason) {
        ArrayList why = this.activeServices();
        // Only reasons not already reported since the last clean report raise an alert
        ArrayList changed = new ArrayList();
        for (Object obj : why) {
            String id = (String) obj;
            if (!this.suppressed.contains(id)) {
                changed.add(obj);
            }
        }

        // Example: windowStart 0 and now 300000 give span=5m. flushReason is appended as is, so
        // callers supply their own separator.
        long spanMin = (now - this.windowStart) / 60000;
        String header;
        if (changed.isEmpty()) {
            header = "svc";
        } else {
            String w = CollectionsKt.joinToString(changed, ",", "", "", -1, "...", null);
            header = "svc alert why=" + w;
        }
        String body = CollectionsKt.joinToString(this.serviceStats.entrySet(), " · ", "", "", -1, "...", new SerialExecutor(5));
        String msg = header + " span=" + spanMin + "m all=" + this.sessions + " " + body
                + " · v6_all=" + this.v6Count
                + (this.partial ? " partial=1" : "")
                + flushReason;

        // After a report with no new reasons, suppressed is rebuilt from the current reasons
        // alone, so reasons that went away can alert again later. After an alert, the old set and
        // the new reasons are passed to SetsKt.plus.
        this.suppressed = changed.isEmpty()
                ? CollectionsKt.toSet(why)
                : SetsKt.plus(this.suppressed, changed);

        // The counters are zeroed in place rather than replaced, so the map keeps its keys and
        // their order.
        for (Object value : this.serviceStats.values()) {
            ServiceCounters counters = (ServiceCounters) value;
            counters.all = 0;
            counters.direct = 0;
            counters.proxied = 0;
        }
        this.sessions = 0;
        this.v6Count = 0;
        this.partial = false;
        this.windowStart = -1L;
        this.lastTouch = -1L;

        // The level is warn exactly when at least one new reason was found.
        return new LogEntry(msg, changed.isEmpty() ? "info" : "warn");
    }
}
