/*
 * Pending answer to a Dart VPN-consent request (vpn.consent). complete sends the outcome and the
 * time the system dialog was up, as {outcome, waitedMs}, to the call's result exactly once; later
 * calls are ignored, so a request answered as aborted is not answered again by the dialog.
 */
package app.consent;

import java.util.LinkedHashMap;
import java.util.Map;
import io.flutter.plugin.common.MethodChannel;

/** Ответ Dart на запрос согласия VPN: исход и время ожидания диалога, ровно один раз. */
public final class ConsentCallback {
    public final int kind;
    public final MethodChannel.Result result;
    /** Ответ уже отдан. */
    public boolean answered;

    public ConsentCallback(int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
    }

    /** waitedMs = -1, когда время показа диалога неизвестно. */
    public synchronized void complete(String outcome, long waitedMs) {
        if (answered) {
            return;
        }
        answered = true;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("outcome", outcome);
        reply.put("waitedMs", waitedMs);
        result.success(reply);
    }
}
