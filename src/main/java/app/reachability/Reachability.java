/*
 * Checks, for every usable physical uplink, whether the probe host answers a TCP connect on port
 * 443 through that very uplink. The probes run in parallel on a daemon pool and share one
 * deadline; sockets still connecting when the deadline passes are closed.
 */
package app.reachability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.tunnel.ProbeTargets;
import kotlin.Pair;

/** Достижимость хоста проверки через каждый физический канал. */
public final class Reachability {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(0));
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** Пул самих проверок: по потоку на канал. */
    public static final ExecutorService probes = Executors.newCachedThreadPool(new DaemonThreadFactory(1));
    public static final long PROBE_WINDOW_MS = 3000L;

    /** {ok, host, uplinks:[{network, transport, validated, reachable}]}; ok — хоть один канал достал хост. */
    public static Map probe(Context context) throws Exception {
        ConnectivityManager manager = NetworkMonitor.connectivityManager(context);
        if (manager == null) {
            return errorMap("no_connectivity");
        }
        String host = ProbeTargets.PROBE_TARGET.host;
        long deadline = SystemClock.elapsedRealtime() + PROBE_WINDOW_MS;
        List sockets = Collections.synchronizedList(new ArrayList());
        List<Map<String, Object>> uplinks = new ArrayList<>();
        List<Future> futures = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps == null || !NetworkMonitor.isUsable(caps)) {
                continue;
            }
            Map<String, Object> uplink = new LinkedHashMap<>();
            uplink.put("network", network.toString());
            uplink.put("transport", NetworkMonitor.transportNames(caps));
            uplink.put("validated", caps.hasCapability(16));
            uplinks.add(uplink);
            futures.add(probes.submit(new ProbeTask(deadline, host, network, sockets)));
        }
        boolean ok = false;
        try {
            for (int i = 0; i < futures.size(); i++) {
                boolean reachable = false;
                try {
                    long left = Math.max(1L, deadline - SystemClock.elapsedRealtime() + 500L);
                    Pair answer = (Pair) futures.get(i).get(left, TimeUnit.MILLISECONDS);
                    reachable = Boolean.TRUE.equals(answer.getSecond());
                } catch (Exception timedOut) {
                    futures.get(i).cancel(true);
                }
                uplinks.get(i).put("reachable", reachable);
                ok |= reachable;
            }
        } finally {
            // Опоздавшие сокеты закрываем, чтобы проверки не висели после ответа.
            synchronized (sockets) {
                for (Object socket : sockets) {
                    try {
                        ((Socket) socket).close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", ok);
        result.put("host", host);
        result.put("uplinks", uplinks);
        return result;
    }

    public static Map errorMap(String code) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", Boolean.FALSE);
        result.put("error", code);
        return result;
    }
}
