/*
 * Stand-in for androidx.work.WorkerParameters: what l0.p_2 hands a worker it creates (id, input,
 * tags, run attempt count) and where the worker's progress and foreground notification go.
 */
package k0;

import android.app.Notification;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class WorkerParams {
    public final UUID id;
    public final f_2 input;
    public final Set tags;
    /** Сколько раз работа уже запускалась до этого раза (0 при первом). */
    public final int runAttemptCount;
    public final Consumer<f_2> progressSink;
    public final BiConsumer<Integer, Notification> foregroundSink;

    public WorkerParams(UUID id, f_2 input, Set tags, int runAttemptCount, Consumer<f_2> progressSink,
            BiConsumer<Integer, Notification> foregroundSink) {
        this.id = id;
        this.input = input;
        this.tags = tags;
        this.runAttemptCount = runAttemptCount;
        this.progressSink = progressSink;
        this.foregroundSink = foregroundSink;
    }
}
