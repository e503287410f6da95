/*
 * Stand-in for androidx.work.WorkerParameters: what l0.p_2 hands a worker it creates (its input)
 * and where the worker's progress and foreground notification go.
 */
package k0;

import android.app.Notification;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class WorkerParams {
    public final f_2 input;
    public final Consumer<f_2> progressSink;
    public final BiConsumer<Integer, Notification> foregroundSink;

    public WorkerParams(f_2 input, Consumer<f_2> progressSink, BiConsumer<Integer, Notification> foregroundSink) {
        this.input = input;
        this.progressSink = progressSink;
        this.foregroundSink = foregroundSink;
    }
}
