/*
 * Glue for the headless notice poll: binds the poll method channel on the headless engine's
 * messenger to a PollMethodHandler that shares the poll's arguments, verdict and latch.
 */
package common;

import android.content.Context;

import app.headless.PollMethodHandler;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import io.flutter.plugin.common.MethodChannel;

/** Привязка канала опроса к headless-движку. */
public final class PollChannelBinder {
    public static final String POLL_CHANNEL = "talrovo/poll";

    public static void bindPollChannel(Context context, FlutterEngine engine, Map args,
                                       AtomicReference<String> verdictRef, CountDownLatch latch) {
        new MethodChannel(engine.executor, POLL_CHANNEL).setMethodCallHandler(new PollMethodHandler(args, verdictRef, latch));
    }
}
