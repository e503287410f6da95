/*
 * Stand-in for androidx.work.WorkerParameters: what androidx.work.impl.WorkManagerImpl hands a worker it creates (its input)
 * and where the worker's progress and foreground notification go.
 */
package androidx.work;

import android.app.Notification;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class WorkerParameters {
    public final Data input;
    public final Consumer<Data> progressSink;
    public final BiConsumer<Integer, Notification> foregroundSink;

    public WorkerParameters(Data input, Consumer<Data> progressSink, BiConsumer<Integer, Notification> foregroundSink) {
        this.input = input;
        this.progressSink = progressSink;
        this.foregroundSink = foregroundSink;
    }
}
