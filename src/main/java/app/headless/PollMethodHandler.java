/*
 * Answers the two calls a headless bundle makes: it returns the shared arguments on request and
 * stores the reported verdict, then releases the latch so a waiting thread can read verdictRef.
 */
package app.headless;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.MethodCall;


import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Мост headless: бандл спрашивает контекст и сообщает вердикт. */
public final class PollMethodHandler implements MethodChannel.MethodCallHandler {
    public final Object arguments;
    public final AtomicReference<String> verdictRef;
    public final CountDownLatch latch;
    public PollMethodHandler(Map arguments, AtomicReference<String> verdictRef,
                      CountDownLatch latch) {
        this.arguments = arguments;
        this.verdictRef = verdictRef;
        this.latch = latch;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch ((String) call.method) {
            case "poll.context":
                result.success(arguments);
                break;
            case "poll.done":
                String verdict = (String) call.argument("verdict");
                // A missing verdict argument is stored as a fixed placeholder, so a done call
                // never leaves verdictRef null.
                if (verdict == null) verdict = "не назван";
                verdictRef.set(verdict);
                result.success(null);
                // The verdict is set before the latch is released, so a thread woken by await
                // already sees it.
                latch.countDown();
                break;
            default:
                result.notImplemented();
        }
    }
}
