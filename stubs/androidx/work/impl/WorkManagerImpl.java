/*
 * Stand-in for androidx.work's WorkManagerImpl, in memory: unique work by name,
 * each item with its state (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 6 CANCELLED), tags,
 * output, progress and run attempts. Workers are created by class with (Context, WorkerParameters)
 * and run on daemon threads. Nothing survives the process.
 *
 * Enqueue: new WorkContinuationImpl(WorkManagerImpl.getInstance(ctx), name, 1 REPLACE | 2 KEEP, requests, 0)
 * .enqueue().
 * Run: an item is due when its back-off has passed (SystemClock.elapsedRealtime) and its
 * network constraint holds. With autoRun (the default, as on a device) due items start by
 * themselves; runDue() starts them now in any case. Retry reschedules with the spec's
 * exponential back-off (backoffDelayDuration*2^(n-1), at most 5 h).
 * Query: infos(name) gives WorkInfo snapshots, oldest first; StatusRunnable does the same on the
 * task executor for UpdateManager. Cancel: cancelUnique(name) (CancelWorkRunnable).
 */
package androidx.work.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkInfo;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * Keeps unique work in one in-memory map and runs it on its own threads, where WorkManager hands
 * work to its schedulers; enqueue, startDue, start and run move an item from 1 to 2 to the
 * worker's result state under this object's lock, and run's notifyAll wakes cancelUnique's wait.
 */
public final class WorkManagerImpl {
    /** true — созревшая работа стартует сама; false — только через runDue. */
    public static volatile boolean autoRun = true;
    private static WorkManagerImpl instance;

    public final WorkManagerTaskExecutor workTaskExecutor = new WorkManagerTaskExecutor();
    public final Context context;
    private final LinkedHashMap<String, List<Item>> byName = new LinkedHashMap<>();
    /**
     * An unbounded cached pool, so every due item starts at once; WorkManager's default executor
     * runs work on a small fixed number of threads.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "work-runner");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable dispatcher = this::dispatch;

    private WorkManagerImpl(Context context) {
        this.context = context;
        try {
            context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            dispatch();
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "no network callback: " + t);
        }
    }

    /** Один на приложение (новый Application — новый реестр). */
    public static synchronized WorkManagerImpl getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new WorkManagerImpl(app);
        }
        return instance;
    }

    /** Starts every due ENQUEUED item now (even with autoRun off) on worker threads. */
    public static void runDue() {
        WorkManagerImpl manager;
        synchronized (WorkManagerImpl.class) {
            manager = instance;
        }
        if (manager != null) {
            manager.startDue(true);
        }
    }

    public synchronized List<WorkInfo> infos(String name) {
        List<WorkInfo> out = new ArrayList<>();
        for (Item item : byName.getOrDefault(name, new ArrayList<>())) {
            out.add(item.info());
        }
        return out;
    }

    void enqueue(String name, int policy, List requests) {
        synchronized (this) {
            List<Item> items = byName.get(name);
            // Only REPLACE and KEEP are handled; WorkManager also accepts the APPEND policies,
            // which throw here.
            if (policy != 1 && policy != 2) {
                throw new UnsupportedOperationException("existing work policy " + policy);
            }
            if (items != null) {
                for (Item item : items) {
                    if (item.state == 1 || item.state == 2) {
                        if (policy == 2) {
                            return;
                        }
                        stop(item);
                    }
                }
            }
            items = new ArrayList<>();
            byName.put(name, items);
            for (Object request : requests) {
                Item item = new Item((OneTimeWorkRequest) request);
                item.runAt = SystemClock.elapsedRealtime();
                items.add(item);
            }
        }
        dispatch();
    }

    /** Отменяет незавершённое под именем и ждёт (до 5 с), пока отменённые воркеры выйдут. */
    public void cancelUnique(String name) {
        List<Item> stopped = new ArrayList<>();
        synchronized (this) {
            for (Item item : byName.getOrDefault(name, new ArrayList<>())) {
                if (item.state == 1 || item.state == 2) {
                    stop(item);
                    stopped.add(item);
                }
            }
            int steps = 50;
            for (Item item : stopped) {
                while (item.thread != null && item.thread != Thread.currentThread() && steps-- > 0) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private void stop(Item item) {
        item.state = 6;
        item.progress = Data.EMPTY;
        if (item.worker != null) {
            item.worker.stop();
        }
        if (item.thread != null) {
            item.thread.interrupt();
        }
    }

    private void dispatch() {
        if (autoRun) {
            startDue(false);
        }
    }

    private synchronized void startDue(boolean now) {
        long time = SystemClock.elapsedRealtime();
        long earliest = Long.MAX_VALUE;
        for (List<Item> items : byName.values()) {
            for (Item item : items) {
                if (item.state != 1) {
                    continue;
                }
                if (item.runAt > time) {
                    earliest = Math.min(earliest, item.runAt);
                } else if (networkOk(item.request.workSpec.constraints.networkType)) {
                    start(item);
                }
            }
        }
        // One timer, for the first item still waiting out its delay; it re-arms for the next.
        if (!now && earliest != Long.MAX_VALUE) {
            main.removeCallbacks(dispatcher);
            main.postDelayed(dispatcher, earliest - time);
        }
    }

    private boolean networkOk(int type) {
        if (type <= 1) {
            return true;
        }
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        return type != 3 || !cm.isActiveNetworkMetered();
    }

    private void start(Item item) {
        item.state = 2;
        item.attempts++;
        WorkerParameters params = new WorkerParameters(item.request.workSpec.input,
                progress -> {
                    synchronized (this) {
                        if (item.state == 2) {
                            item.progress = progress;
                        }
                    }
                },
                (id, notification) -> foreground(item, id, notification));
        workers.execute(() -> run(item, params));
    }

    private void foreground(Item item, int id, Notification notification) {
        // Only posts the notification; unlike WorkManager, no foreground service is started for
        // the work.
        context.getSystemService(NotificationManager.class).notify(id, notification);
        item.foregroundId = id;
    }

    private void run(Item item, WorkerParameters params) {
        Worker.Result result;
        try {
            Worker worker = (Worker) Class.forName(item.request.workSpec.workerClassName)
                    .getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
            synchronized (this) {
                item.worker = worker;
                item.thread = Thread.currentThread();
                if (item.state != 2) {
                    worker.stop();
                }
            }
            result = worker.doWork();
        } catch (Throwable t) {
            Log.w(TAG, item.request.workSpec.workerClassName + " failed", t);
            result = Worker.Result.failure();
        }
        if (item.foregroundId != 0) {
            context.getSystemService(NotificationManager.class).cancel(item.foregroundId);
            item.foregroundId = 0;
        }
        synchronized (this) {
            item.thread = null;
            item.worker = null;
            if (item.state == 2) {
                item.progress = Data.EMPTY;
                item.output = result.output;
                item.state = result.state;
                if (result.state == 1) {
                    // The spec's backoffPolicy is not read, so LINEAR work also doubles here, e.g.
                    // 30000 ms then 60000 ms, where WorkManager would give 30000 then 60000 then
                    // 90000.
                    long delay = (long) Math.scalb((double) item.request.workSpec.backoffDelayDuration, item.attempts - 1);
                    item.runAt = SystemClock.elapsedRealtime() + Math.min(delay, 18000000L);
                }
            }
            notifyAll();
        }
        Thread.interrupted();
        dispatch();
    }

    private static final String TAG = "WorkStandIn";

    private static final class Item {
        final OneTimeWorkRequest request;
        int state = 1;
        int attempts;
        long runAt;
        int foregroundId;
        Data output = Data.EMPTY;
        Data progress = Data.EMPTY;
        Worker worker;
        Thread thread;

        Item(OneTimeWorkRequest request) {
            this.request = request;
        }

        WorkInfo info() {
            return new WorkInfo(state, new LinkedHashSet(request.tags), output, progress, attempts);
        }
    }
}
