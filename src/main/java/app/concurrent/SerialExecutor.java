/*
 * Several one-argument operations behind h, chosen by the kind given at construction. Kind 2 is the
 * bus dispatcher: each task is posted to the main thread, so tasks run one at a time in the order
 * they came. Kind 3 counts one core routing line in ServiceMonitorHolder.monitor. Kinds 4 and 5
 * render a map entry for a joined summary: a code count and a service's counters.
 */
package app.concurrent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ServiceCounters;
import app.core.ServiceMonitor;
import app.core.ServiceMonitorHolder;
import app.tunnel.TunnelStateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SerialExecutor implements Function1 {
    /** Строка маршрута ядра: "taking detour [TAG] for [net:host:port]" или "default route for [...]". */
    public static final Pattern ROUTE = Pattern.compile("app/dispatcher: (?:taking detour \\[([^\\]]*)\\]|default route) for \\[([a-z]+):(.*)\\]");

    public final int kind;

    public SerialExecutor(int kind) {
        this.kind = kind;
    }

    /** Ставит задачу шины в очередь (kind 2). */
    public final void submit(Function0 task) {
        invoke(task);
    }

    /** Учитывает одну строку лога ядра (kind 3). */
    public final void offer(String line) {
        invoke(line);
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 2: {
                final Function0 task = (Function0) arg;
                TunnelStateHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.invoke();
                    }
                });
                return Unit.INSTANCE;
            }
            case 3:
                countRoute((String) arg);
                return Unit.INSTANCE;
            case 4: {
                Map.Entry entry = (Map.Entry) arg;
                return entry.getKey() + "=" + entry.getValue();
            }
            default: {
                Map.Entry entry = (Map.Entry) arg;
                String key = (String) entry.getKey();
                ServiceCounters c = (ServiceCounters) entry.getValue();
                return key + "_all=" + c.all + " " + key + "_direct=" + c.direct + " " + key + "_proxied=" + c.proxied;
            }
        }
    }

    /** Сеанс из строки маршрута: общий счёт, IPv6 и счётчики сервиса (direct или через прокси). */
    private static void countRoute(String line) {
        Matcher m = ROUTE.matcher(line);
        if (!m.find()) {
            return;
        }
        // The default route counts as proxied; only the "direct" detour counts as direct.
        boolean direct = "direct".equals(m.group(1));
        String address = m.group(3);
        int colon = address.lastIndexOf(':');
        String host = (colon > 0 ? address.substring(0, colon) : address).toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        boolean v6 = host.indexOf(':') >= 0;
        ServiceMonitor monitor = ServiceMonitorHolder.monitor;
        synchronized (monitor) {
            long now = ((Number) monitor.clock.invoke()).longValue();
            monitor.sessions++;
            if (v6) {
                monitor.v6Count++;
            }
            String service = serviceOf(host, v6);
            if (service != null) {
                ServiceCounters counters = (ServiceCounters) monitor.serviceStats.get(service);
                counters.all++;
                if (direct) {
                    counters.direct++;
                } else {
                    counters.proxied++;
                }
            }
            if (monitor.windowStart < 0) {
                monitor.windowStart = now;
            }
            monitor.lastTouch = now;
        }
    }

    /** Ключ сервиса по домену или префиксу адреса (префиксы — сети tg); null — не сервис. */
    private static String serviceOf(String host, boolean v6) {
        for (Map.Entry entry : ((Map<?, ?>) ServiceMonitor.SERVICE_DOMAINS).entrySet()) {
            for (Object domain : (List) entry.getValue()) {
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return (String) entry.getKey();
                }
            }
        }
        // Half-masked addresses keep their leading groups, so they still match by prefix.
        for (Object prefix : v6 ? ServiceMonitor.IPV6_PREFIXES : ServiceMonitor.IPV4_PREFIXES) {
            if (host.startsWith(prefix + (v6 ? ":" : "."))) {
                return "tg";
            }
        }
        return null;
    }
}
