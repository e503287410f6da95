/*
 * Stand-in for androidx.work.Worker: the base of the app's workers. androidx.work.impl.WorkManagerImpl creates a subclass by
 * its (Context, WorkerParameters) constructor and calls doWork() on a worker thread, never the main
 * looper. A cancel sets isStopped() and interrupts that thread.
 */
package androidx.work;

import android.app.Notification;
import android.content.Context;

public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;
    private volatile boolean stopped;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public abstract Result doWork();

    public final Context context() {
        return context;
    }

    public final Data input() {
        return params.input;
    }

    /** Прогресс виден в WorkInfo.e, пока работа идёт. */
    public final void setProgress(Data progress) {
        params.progressSink.accept(progress);
    }

    /** Показывает уведомление работы, как foreground-служба WorkManager; снимается по окончании. */
    public final void setForeground(int id, Notification notification) {
        params.foregroundSink.accept(id, notification);
    }

    public final boolean isStopped() {
        return stopped;
    }

    /** Вызывается планировщиком при отмене. */
    public final void stop() {
        stopped = true;
    }

    /** Итог doWork: state — состояние, в которое переходит работа (3 успех, 4 сбой, 1 повтор). */
    public static final class Result {
        public final int state;
        public final Data output;

        private Result(int state, Data output) {
            this.state = state;
            this.output = output;
        }

        public static Result success() {
            return new Result(3, Data.EMPTY);
        }

        public static Result failure() {
            return new Result(4, Data.EMPTY);
        }

        public static Result failure(Data output) {
            return new Result(4, output);
        }

        public static Result retry() {
            return new Result(1, Data.EMPTY);
        }
    }
}
