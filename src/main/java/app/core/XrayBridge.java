/*
 * Connects the app to the libXray core. callCore wraps a method name and an optional payload in a
 * versioned JSON request and sends it through LibXray.invoke. It turns the reply, or any failure,
 * into a CoreAnswer, and stopCore and getVersion are built on it. As a DialerController, protectFd
 * asks TunnelUtil.probeHandler to protect each socket the core opens. It rate-limits the log about
 * unprotected sockets through counters kept in CoreService, and starts a one-time reset when no
 * service handler exists.
 */
package app.core;

import android.os.SystemClock;

import app.reachability.ResetTask;
import app.tunnel.JournalLog;
import app.tunnel.TunnelUtil;
import app.reachability.DispatchFunction;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONObject;

public final class XrayBridge implements DialerController {

    public static volatile boolean ready;
    /**
     * Set only after a non-empty version is read, so a failed or empty lookup is tried again on
     * the next getVersion call.
     */
    public static volatile String cachedVersion;

    @Override
    public boolean protectFd(long rawFd) {
        int fd = (int) rawFd;
        DispatchFunction probe = TunnelUtil.probeHandler;
        boolean protected_ = false;
        if (probe != null) {
            try {
                // A handler that throws counts as not protected.
                protected_ = ((Boolean) probe.invoke(Integer.valueOf(fd))).booleanValue();
            } catch (Throwable t) {
                JournalLog.logThrowable("protect fd=" + fd + " сорвался", t);
            }
        }
        if (!protected_) {
            long now = SystemClock.elapsedRealtime();
            long since = CoreService.dialerTimestamp;
            // Unprotected sockets are reported once, then summarized at most once a minute
            if (since == 0) {
                CoreService.dialerTimestamp = now;
                CoreService.dialerCount = 1;
                JournalLog.log("core: сокет " + rawFd + " не защищён", "info");
            } else {
                CoreService.dialerCount++;
                long span = now - since;
                // Example: the first unprotected socket at 1000 ms is logged alone. Later ones are
                // counted, and one at 61000 ms logs the count over 60 s. The count then restarts
                // at 0 from that moment.
                if (span >= 60000) {
                    int count = CoreService.dialerCount;
                    CoreService.dialerTimestamp = now;
                    CoreService.dialerCount = 0;
                    JournalLog.log("core: незащищённых сокетов " + count + " за " + (span / 1000) + " с", "info");
                }
            }
            // probeHandler is read again here, so a handler that has appeared since the first read
            // counts as a running service.
            boolean service = TunnelUtil.probeHandler != null;
            if (!service) {
                // No running service: stop the orphaned core exactly once
                if (!CoreService.dialerPending) {
                    // The flag is checked both outside and inside the lock, so callers that race
                    // past the first check start only one reset thread. Nothing here clears
                    // dialerPending, so later calls just return false.
                    synchronized (CoreService.dialer) {
                        if (CoreService.dialerPending) {
                            return false;
                        }
                        CoreService.dialerPending = true;
                    }
                    JournalLog.log("core: службы нет, а ядро звонит — гасим осиротевшее ядро", "warn");
                    new Thread(new ResetTask(1), "nimbus-orphan-core").start();
                }
                return false;
            }
        }
        return true;
    }

    public static void stopCore() {
        CoreAnswer answer = callCore("stopXray", null, true);
        // A refusal is only logged, and the caller gets no result back.
        if (!answer.ok) {
            JournalLog.log("core: stopXray отказал — " + answer.error, "info");
        }
    }

    public static String getVersion() {
        String cached = cachedVersion;
        if (cached != null) return cached;
        JSONObject data = callCore("xrayVersion", null, true).data;
        if (data == null) return null;
        String version = data.optString("version");
        String nonNull = version;
        // optString returns an empty string for a missing key, so a missing version and an empty
        // one both return null and are not cached.
        if (nonNull.length() == 0) {
            JournalLog.log("core: xrayVersion вернул пустую версию", "info");
            return null;
        }
        cachedVersion = version;
        return version;
    }

    public static CoreAnswer callCore(String method, JSONObject payload, boolean verboseErrors) {
        String response;
        try {
            // Example request from getVersion: {"apiVersion":3,"method":"xrayVersion"}. A payload
            // key is added only when a payload is given.
            org.json.JSONObject request = new org.json.JSONObject()
                    .put("apiVersion", 3)
                    .put("method", method);
            if (payload != null) {
                request.put("payload", payload);
            }
            try {
                String requestJson = request.toString();
                response = LibXray.invoke(requestJson);
            } catch (UnsatisfiedLinkError e) {
                String err = "нет нативной библиотеки под это устройство";
                JournalLog.logThrowable("core: " + err, e);
                return new CoreAnswer(err, null, false);
            } catch (Throwable t) {
                JournalLog.logThrowable("core: вызов " + method + " не дошёл до ядра", t);
                return new CoreAnswer(t.getClass().getSimpleName(), null, false);
            }
            try {
                JSONObject reply = new JSONObject(response);
                // A reply without success set to true is a failure even when the key is absent. A
                // blank error is replaced with a fixed text, so the error is never empty on
                // failure.
                if (!reply.optBoolean("success", false)) {
                    String error = reply.optString("error");
                    if (error.length() == 0) error = "причина не названа";
                    if (verboseErrors) {
                        JournalLog.log("core: " + method + " отказал — " + error, "info");
                    }
                    return new CoreAnswer(error, null, false);
                }
                JSONObject data = reply.optJSONObject("data");
                // Success always carries a data object, empty when the reply had none, and an
                // empty error string.
                return new CoreAnswer("", data != null ? data : new JSONObject(), true);
            } catch (Throwable t) {
                JournalLog.logThrowable("core: ответ на " + method + " не разобрался", t);
                return new CoreAnswer(t.getClass().getSimpleName(), null, false);
            }
        } catch (Throwable t) {
            // Any throwable not handled above, such as one thrown while building the request, is
            // rethrown unchanged.
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
