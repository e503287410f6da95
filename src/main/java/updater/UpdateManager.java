/*
 * Runs the background download of an app update and reports on it to the caller. startUpdate
 * stores the requested spec and notification texts in the "talrovo.updates" preferences. It then
 * decides whether to keep or replace the work that is already queued, deletes leftover files and
 * enqueues UpdateDownloadWorker as the unique work "talrovo-update-download", with tags for its
 * release and network. getUpdateStatus reads back those preferences, the latest work item and the
 * files on disk to report none, waiting, running, failed or ready, and resetUpdates cancels the
 * unique work and clears the preferences. isDownloadVerified decides what counts as ready, and
 * windowOpenedAt links getUpdateStatus to showReadyNotification.
 */
package updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.work.WorkInfo;
import androidx.work.OneTimeWorkRequest;

import app.reachability.DaemonThreadFactory;

import ru.talrovo.app.MainActivity;
import ru.talrovo.app.R;
import ru.talrovo.app.updates.UpdateDownloadWorker;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import common.AppStatics;
import app.display.NotificationChannels;
import notification.NotificationBuilder;
import notification.NotifierCompat;
import notification.NotificationUtils;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.CancelWorkRunnable;
import androidx.work.impl.utils.StatusRunnable;
import work.WorkStates;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Закачка обновлений через WorkManager.
 */
public abstract class UpdateManager {
    /**
     * Single-thread executor, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DaemonThreadFactory(2));
    /**
     * Runnables posted here run on the main (UI) thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Когда окно обновления в последний раз было открыто (elapsedRealtime). */
    public static volatile long windowOpenedAt = 0;

    /**
     * Read-modify-write of an int counter: a missing key counts as 0, so the first call stores 1
     * and a stored 2 becomes 3. startUpdate resets "resumes", "restarts" and "attempts" when the
     * release changes, and resetUpdates clears them.
     */
    public static void incrementCounter(Context context, String name) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).commit();
    }

    /** Последняя незавершённая работа закачки, а если таких нет — просто последняя. */
    public static WorkInfo findLatestWork(WorkManagerImpl workManager) throws InterruptedException, TimeoutException {
        // The query runs on workManager.workTaskExecutor.serialTaskExecutor, and the caller then
        // blocks for at most QUERY_TIMEOUT_SECONDS (5 s). A slow query therefore surfaces as
        // TimeoutException here and in startUpdate and getUpdateStatus.
        StatusRunnable query = new StatusRunnable(workManager);
        workManager.workTaskExecutor.serialTaskExecutor.execute(query);
        List works = (List) query.future.get(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Walks from the last element toward the first, so of several items that pass the check,
        // the one nearest the end wins.
        ListIterator iterator = works.listIterator(works.size());
        while (iterator.hasPrevious()) {
            WorkInfo work = (WorkInfo) iterator.previous();
            if (!WorkStates.isFinished(work.state)) {
                return work;
            }
        }
        // If no item passes the check, the last item is returned; for example, with three rejected
        // items the third one comes back. An empty list gives null, which callers treat as "no
        // work".
        return works.isEmpty() ? null : (WorkInfo) works.get(works.size() - 1);
    }

    /**
     * Failures are logged by exception class only and swallowed, so reset and status calls
     * continue even when cancelling fails.
     */
    public static void cancelNotification(Context context, int id) {
        try {
            new NotifierCompat(context).manager.cancel(null, id);
        } catch (Throwable error) {
            Log.w(TAG, "уведомление " + id + " не снято: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Notification channels exist only on API 26 (O) and above, so older devices return early. A
     * missing NotificationManager also returns quietly.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        try {
            NotificationChannels.prepare();
            // The channel name comes from the stored "channelName", so a name passed to
            // startUpdate applies the next time this runs.
            NotificationChannel channel = NotificationChannels.updatesChannel(
                    getPrefOrDefault(context, "channelName", "Обновления"));
            NotificationChannels.hideBadge(channel);
            manager.createNotificationChannel(channel);
        } catch (Throwable error) {
            Log.w(TAG, "канал «Обновления» не создан: " + error.getClass().getSimpleName());
        }
    }

    /**
     * A null or an empty stored string both fall back; for example, a stored "" returns fallback.
     */
    public static String getPrefOrDefault(Context context, String key, String fallback) {
        String value = prefs(context).getString(key, null);
        if (value != null && value.length() > 0) {
            return value;
        }
        return fallback;
    }

    /**
     * The message is kept under "lastError", which getUpdateStatus reports. startUpdate removes it
     * when the release changes, and resetUpdates clears it.
     */
    public static void recordError(Context context, String message) {
        Log.w(TAG, "закачка: " + message);
        prefs(context).edit().putString("lastError", message).commit();
    }

    public static void showReadyNotification(Context context) {
        // Окно обновления открыто — пользователь и так видит «готово», плашка лишняя
        if (SystemClock.elapsedRealtime() - windowOpenedAt < 6000) {
            Log.i(TAG, "файл готов, окно обновления открыто — уведомление не нужно");
            return;
        }
        // From API 33 (TIRAMISU) on, posting needs the runtime POST_NOTIFICATIONS permission. The
        // NotificationUtils.areEnabled check on the notification object must also pass before anything is posted.
        boolean blocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(POST_NOTIFICATIONS_PERMISSION)
                != PackageManager.PERMISSION_GRANTED;
        if (blocked || !NotificationUtils.areEnabled(new NotifierCompat(context).manager)) {
            // Сказать о готовности некуда — молчим
            Log.i(TAG, "файл готов, но уведомления запрещены — скажем при запуске");
            return;
        }
        // Ensures the channel exists before CHANNEL_ID is used on API 26 and above.
        createChannel(context);
        try {
            NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
            builder.notification.icon = R.drawable.ic_stat_talrovo;
            builder.contentTitle = NotificationBuilder.limitLength(getPrefOrDefault(context, "readyTitle", "Обновление готово"));
            builder.contentText = NotificationBuilder.limitLength(getPrefOrDefault(context, "readyText", "Нажмите, чтобы установить"));
            builder.priority = -1;
            builder.category = "status";
            builder.setFlag(16);
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The extras tell MainActivity which notification opened it and that the route is
            // "update".
            intent.putExtra("ru.talrovo.notify.id", READY_NOTIFICATION_ID);
            intent.putExtra("ru.talrovo.notify.route", "update");
            // The notification id doubles as the request code, which keeps the ready and progress
            // intents distinct. From API 31 (S) on, a PendingIntent must state its mutability,
            // hence FLAG_IMMUTABLE there.
            builder.contentIntent = PendingIntent.getActivity(context, READY_NOTIFICATION_ID, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.build();
            // Posted under READY_NOTIFICATION_ID, the id that getUpdateStatus and resetUpdates
            // cancel.
            new NotifierCompat(context).notify(null, READY_NOTIFICATION_ID, notification);
        } catch (Throwable error) {
            Log.w(TAG, "уведомление «готово» не показано: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Builds the notification but does not post it; the caller decides where it goes. Titles come
     * from preferences, with built-in defaults.
     */
    public static Notification buildProgressNotification(Context context, Integer percent) {
        createChannel(context);
        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_stat_talrovo;
        builder.contentTitle = NotificationBuilder.limitLength(getPrefOrDefault(context, "progressTitle", "Скачиваем обновление"));
        builder.setFlag(2);
        builder.setFlag(8);
        builder.silent = true;
        builder.priority = -1;
        builder.category = "progress";
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ru.talrovo.notify.id", PROGRESS_NOTIFICATION_ID);
        intent.putExtra("ru.talrovo.notify.route", "update");
        builder.contentIntent = PendingIntent.getActivity(context, PROGRESS_NOTIFICATION_ID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        // null — процент неизвестен: бесконечная полоса
        if (percent == null) {
            builder.progressMax = 0;
            builder.progress = 0;
            builder.indeterminate = true;
        } else {
            // A known percent uses a maximum of 100, and the text shows the number; for example,
            // 42 gives the text "42 %".
            builder.progressMax = 100;
            builder.progress = percent;
            builder.indeterminate = false;
            builder.contentText = NotificationBuilder.limitLength(percent + " %");
        }
        return builder.build();
    }

    /**
     * Файл скачан целиком: есть сам файл и запись .sha256, размер сходится,
     * а записанная сумма совпадает с ожидаемой.
     */
    public static boolean isDownloadVerified(UpdateInfo spec) {
        long size = spec.size;
        File directory = new File(spec.dir);
        File data = new File(directory, spec.fileName);
        File digest = new File(directory, spec.fileName + ".sha256");
        // A missing data file, an empty data file or a missing .sha256 record rejects at once.
        if (!data.isFile() || data.length() == 0L || !digest.isFile()) {
            return false;
        }
        // A size of 0 or less means the size is unknown and skips the length check. With size
        // 1048576 and a file of 1048000 bytes, the result is false.
        if (size > 0 && data.length() != size) {
            return false;
        }
        try {
            // Only the stored record is compared; the file's hash is not recomputed here. The
            // record is lower-cased with Locale.ROOT and compared exactly, so spec.sha256 must
            // already be lower case to match.
            String recorded = StringsKt.trim(AppStatics.readText(digest)).toString().toLowerCase(Locale.ROOT);
            return recorded.equals(spec.sha256);
        } catch (Throwable error) {
            // Запись не прочиталась — файл считаем непроверенным
            Log.w(TAG, "запись sha256 не прочиталась: " + error.getClass().getSimpleName());
            return false;
        }
    }

    /** Release из тега работы вида «rel:…». */
    public static String getReleaseTag(WorkInfo work) {
        // Each tag is cast to String, and the first tag starting with "rel:" wins with its prefix
        // removed; for example, "rel:abc" gives "abc". If no tag matches, the result is null.
        for (Object item : work.tags) {
            String tag = (String) item;
            if (tag.startsWith("rel:")) {
                return tag.substring("rel:".length());
            }
        }
        return null;
    }

    public static Map startUpdate(Context context, Map opts) throws InterruptedException, TimeoutException {
        // If opts does not yield a spec, the call returns ok=false with "bad_args" before anything
        // is stored or enqueued.
        UpdateInfo spec = AppStatics.updateSpecFrom(opts);
        if (spec == null) {
            return MapsKt.mapOf(
                    new Pair("ok", Boolean.FALSE),
                    new Pair("error", "bad_args"));
        }
        boolean wantUnmetered = Intrinsics.areEqual(opts != null ? opts.get("network") : null, "unmetered");
        boolean kick = opts != null && Intrinsics.areEqual(opts.get("kick"), Boolean.TRUE);
        SharedPreferences.Editor editor = prefs(context).edit();
        // Only non-empty strings overwrite stored texts. A key that is missing keeps its earlier
        // value, which later notifications pick up through getPrefOrDefault.
        for (String name : Arrays.asList("channelName", "progressTitle", "readyTitle", "readyText")) {
            Object value = opts != null ? opts.get(name) : null;
            if (value instanceof String && ((String) value).length() != 0) {
                editor.putString(name, (String) value);
            }
        }
        editor.commit();
        // Runs after the texts are committed, so a new channelName takes effect.
        createChannel(context);
        // Read before the reset below, so the cleanup step can tell whether the stored files
        // belong to this same release.
        String previousRelease = prefs(context).getString("release", null);
        String release = spec.getRelease();
        SharedPreferences prefs = prefs(context);
        // A different or absent stored release resets the counters and removes lastError,
        // foregroundDenied and total. A repeat request for the same release keeps them.
        if (!Intrinsics.areEqual(prefs.getString("release", null), release)) {
            prefs.edit()
                    .putString("release", release)
                    .putInt("resumes", 0)
                    .putInt("restarts", 0)
                    .putInt("attempts", 0)
                    .remove("lastError")
                    .remove("foregroundDenied")
                    .remove("total")
                    .commit();
        }
        boolean mandatory = opts != null && Intrinsics.areEqual(opts.get("mandatory"), Boolean.TRUE);
        // Persisted so that getUpdateStatus without a spec can rebuild it and report "ready". The
        // mandatory flag comes only from this call.
        prefs(context).edit()
                .putString("spec.url", spec.url)
                .putString("spec.version", spec.version)
                .putString("spec.sha256", spec.sha256)
                .putString("spec.dir", spec.dir)
                .putString("spec.fileName", spec.fileName)
                .putLong("spec.size", spec.size)
                .putString("spec.fromVersion", spec.fromVersion)
                .putBoolean("spec.mandatory", mandatory)
                .commit();
        WorkManagerImpl manager = WorkManagerImpl.getInstance(context);
        WorkInfo current = findLatestWork(manager);
        // True whenever the latest work's rel tag equals the requested release, whatever its
        // state; the state is judged separately below.
        boolean sameUnfinished = current != null && Intrinsics.areEqual(getReleaseTag(current), spec.getRelease());
        // A state code of 0 (no work) maps to NONE. Otherwise StateMappings.byOrdinal gives 1 for
        // RUNNING, 2 or 3 for WAITING, and any other value for FINISHED.
        int stateCode = current != null ? current.state : 0;
        int stateCase = stateCode == 0 ? -1 : StateMappings.byOrdinal[WorkStates.ordinal(stateCode)];
        WorkState currentState;
        if (stateCase == -1) {
            currentState = WorkState.NONE;
        } else if (stateCase == 1) {
            currentState = WorkState.RUNNING;
        } else if (stateCase == 2 || stateCase == 3) {
            currentState = WorkState.WAITING;
        } else {
            currentState = WorkState.FINISHED;
        }
        boolean currentUnmetered = current != null && current.tags.contains("net:unmetered");
        // Идущую работу того же release'а не трогаем; ждущую перезапускаем, только если
        // сеть надо расширить до любой или просят рывок
        UpdatePolicy policy =
                !sameUnfinished
                        || currentState == WorkState.NONE
                        || currentState == WorkState.FINISHED
                        || (currentState != WorkState.RUNNING
                                && ((currentUnmetered && !wantUnmetered) || kick))
                        ? UpdatePolicy.REPLACE
                        : UpdatePolicy.KEEP;
        // KEEP requires the same release in RUNNING or WAITING, unless a waiting work is tagged
        // unmetered while any network is now wanted, or kick is set. Example: same release,
        // WAITING, tagged unmetered, network "any", and the result is REPLACE. The same request
        // while RUNNING gives KEEP, even with kick. KEEP returns without enqueuing, but texts and
        // spec are already stored.
        if (policy == UpdatePolicy.KEEP) {
            return MapsKt.mapOf(
                    new Pair("ok", Boolean.TRUE),
                    new Pair("policy", "keep"),
                    new Pair("network", currentUnmetered ? "unmetered" : "any"));
        }
        // Cleanup runs only when the latest work is for another release or there is no work.
        if (!sameUnfinished) {
            // Лишнее в каталоге удаляем; .part оставляем только для того же release'а,
            // сам файл и его .sha256 — для того же release'а или если файл уже сверен
            boolean sameFinishedRelease = Intrinsics.areEqual(previousRelease, spec.getRelease());
            File dir = new File(spec.dir);
            // Computed before the loop, so deletions inside the loop cannot change it.
            boolean verifiedDownload = isDownloadVerified(spec);
            File[] leftovers = dir.listFiles();
            // A missing directory yields null and skips cleanup; only regular files are
            // considered, so subdirectories stay.
            if (leftovers != null) {
                for (File waste : leftovers) {
                    if (!waste.isFile()) {
                        continue;
                    }
                    String leftName = waste.getName();
                    // Example: stored release equals the new one and the directory holds
                    // app.apk.part, app.apk, app.apk.sha256 and notes.txt, so only notes.txt is
                    // deleted. With a different stored release and an unverified file, all four
                    // go.
                    boolean stale = leftName.equals(spec.fileName + ".part")
                            ? !sameFinishedRelease
                            : (!leftName.equals(spec.fileName)
                                            && !leftName.equals(spec.fileName + ".sha256"))
                                    || (!sameFinishedRelease && !verifiedDownload);
                    // A failed delete is only logged; enqueueing still proceeds.
                    if (stale && !waste.delete()) {
                        Log.w(TAG, "старый файл " + waste.getName()
                                + " не удалился");
                    }
                }
            }
        }
        // Продолжаемую работу на любой сети не сужаем до безлимитной
        boolean meteredStall =
                sameUnfinished
                        && (currentState == WorkState.WAITING || currentState == WorkState.RUNNING);
        // Example: same release WAITING with no unmetered tag, network "unmetered" and kick set
        // gives REPLACE, but the new work still allows any network.
        if (meteredStall && !currentUnmetered) {
            wantUnmetered = false;
        }
        // The input keys mirror the persisted spec.* values, except mandatory.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class);
        HashMap<String, Object> input = new HashMap<>();
        input.put("url", spec.url);
        input.put("version", spec.version);
        input.put("sha256", spec.sha256);
        input.put("dir", spec.dir);
        input.put("fileName", spec.fileName);
        input.put("size", spec.size);
        input.put("fromVersion", spec.fromVersion);
        Data inputData = new Data(input);
        Data.toByteArrayInternal(inputData);
        builder.workSpec.input = inputData;
        LinkedHashSet triggers = new LinkedHashSet<>();
        // The constraint value follows wantUnmetered, and the same flag adds the "net:unmetered"
        // tag that later calls read back.
        int networkType = wantUnmetered ? 3 : 2;
        Set contentTriggers = CollectionsKt.toSet(triggers);
        builder.workSpec.constraints = new Constraints(networkType, false, false, false, false, -1L, -1L, contentTriggers);
        builder.backoffCriteriaSet = true;
        WorkSpec workSpec = builder.workSpec;
        // BACKOFF_DELAY_MILLIS (30 s) is passed through RangesKt.coerceIn together with 10000 and 18000000.
        workSpec.backoffPolicy = 1;
        workSpec.backoffDelayDuration = RangesKt.coerceIn(BACKOFF_DELAY_MILLIS, 10000L, 18000000L);
        Set tags = builder.tags;
        // "rel:" carries the release that getReleaseTag and the policy check above compare
        // against.
        tags.add("talrovo-update");
        tags.add("rel:" + spec.getRelease());
        if (wantUnmetered) {
            tags.add("net:unmetered");
        }
        List requests = Collections.singletonList(builder.build());
        // Enqueued under the same unique name that resetUpdates cancels; the keep or replace
        // choice has already been made above.
        new WorkContinuationImpl(manager, "talrovo-update-download", 1, requests, 0).enqueue();
        Log.i(TAG, "задача " + spec.version + " поставлена ("
                + (current == null ? "new" : "replace")
                + ", сеть " + (wantUnmetered ? "без тарификации" : "любая") + ")");
        // Reports "new" when no earlier work existed and "replace" otherwise.
        return MapsKt.mapOf(
                new Pair("ok", Boolean.TRUE),
                new Pair("policy", current == null ? "new" : "replace"),
                new Pair("network", wantUnmetered ? "unmetered" : "any"));
    }

    public static LinkedHashMap getUpdateStatus(Context context, Map opts) throws InterruptedException, TimeoutException {
        // Every poll with windowOpen=true restarts the 6-second window in which
        // showReadyNotification stays silent.
        boolean windowOpen = opts != null && Intrinsics.areEqual(opts.get("windowOpen"), Boolean.TRUE);
        if (windowOpen) {
            windowOpenedAt = SystemClock.elapsedRealtime();
        }
        SharedPreferences prefs = prefs(context);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkInfo latest = findLatestWork(workManager);
        // May be null when there is no work or it has no rel tag.
        String release = latest != null ? getReleaseTag(latest) : null;
        final LinkedHashMap out = new LinkedHashMap(MapsKt.mapCapacity(7));
        // The counters and errors come from preferences and are present in every answer.
        MapsKt.putAll(out, new Pair[]{
                new Pair("ok", Boolean.TRUE),
                new Pair("release", release),
                new Pair("resumes", prefs.getInt("resumes", 0)),
                new Pair("restarts", prefs.getInt("restarts", 0)),
                new Pair("attempts", prefs.getInt("attempts", 0)),
                new Pair("lastError", prefs.getString("lastError", null)),
                new Pair("foregroundDenied", prefs.getString("foregroundDenied", null))});
        UpdateInfo requested = AppStatics.updateSpecFrom(opts);
        // Without a valid spec in opts, the status is built from the latest work and from the spec
        // stored by startUpdate.
        if (requested == null) {
            int stateCode = latest != null ? latest.state : 0;
            // Here cases 5 and 6 mean "none" and 4 means "failed", whereas startUpdate treats 4, 5
            // and 6 alike as FINISHED. Any unmapped value throws NoWhenBranchMatchedException.
            switch (stateCode != 0 ? StateMappings.byOrdinal[WorkStates.ordinal(stateCode)] : -1) {
                case -1, 5, 6 -> out.put("state", "none");
                case 1 -> out.put("state", "running");
                case 2, 3 -> out.put("state", "waiting");
                case 4 -> out.put("state", "failed");
                default -> throw new NoWhenBranchMatchedException();
            }
            // Tests the raw state code, not the mapped case, before reading "reason" from
            // latest.d.
            if (stateCode == 4) {
                out.put("reason", latest.outputData.getString("reason"));
            }
            // Спецификация прошлой закачки: если её файл сверен — отдаём «готово»
            final UpdateInfo spec = AppStatics.updateSpec(
                    prefs.getString("spec.url", null),
                    prefs.getString("spec.version", null),
                    prefs.getString("spec.sha256", null),
                    prefs.getString("spec.dir", null),
                    prefs.getString("spec.fileName", null),
                    prefs.getLong("spec.size", -1),
                    prefs.getString("spec.fromVersion", null));
            // A stored spec whose file verifies overrides any work state with "ready". This
            // survives after the work itself is gone, and release, version and mandatory come from
            // preferences, not from the work.
            if (spec != null && isDownloadVerified(spec)) {
                File readyFile = new File(spec.dir, spec.fileName);
                out.put("state", "ready");
                out.put("release", spec.getRelease());
                out.put("path", readyFile.getAbsolutePath());
                out.put("bytes", readyFile.length());
                out.put("version", spec.version);
                out.put("sha256", spec.sha256);
                out.put("mandatory", prefs.getBoolean("spec.mandatory", false));
            }
            return out;
        }
        File dir = new File(requested.dir);
        final File file = new File(dir, requested.fileName);
        // This branch returns only state, path and bytes, with no version or mandatory keys.
        if (isDownloadVerified(requested)) {
            if (windowOpen) {
                // Окно открыто — плашка «готово» не нужна
                cancelNotification(context, READY_NOTIFICATION_ID);
            }
            out.put("state", "ready");
            out.put("path", file.getAbsolutePath());
            out.put("bytes", file.length());
            return out;
        }
        File part = new File(dir, requested.fileName + ".part");
        // Bytes already in the .part file count as progress even when no work is running.
        long partBytes = part.isFile() ? part.length() : 0L;
        out.put("done", partBytes);
        long knownTotal = prefs.getLong("total", -1);
        // Example: with requested.size 0, a stored total of 5000000 and a matching stored release,
        // total is 5000000. Without a matching release it is null.
        out.put("total", requested.size > 0 ? Long.valueOf(requested.size)
                : knownTotal > 0
                && Intrinsics.areEqual(prefs.getString("release", null), requested.getRelease())
                ? Long.valueOf(knownTotal) : null);
        // No work, or work for another release, reports "none" but keeps the done and total values
        // computed above.
        if (latest == null || !Intrinsics.areEqual(release, requested.getRelease())) {
            out.put("state", "none");
            return out;
        }
        out.put("network", latest.tags.contains("net:unmetered") ? "unmetered" : "any");
        out.put("attempt", latest.runAttemptCount);
        // These cases use the raw value of WorkStates.a, not StateMappings.byOrdinal, so their numbers
        // do not correspond to the switch above.
        switch (WorkStates.ordinal(latest.state)) {
            case 0, 4 -> out.put("state", "waiting");
            case 1 -> {
                out.put("state", "running");
                Object total = latest.progress.values.get("total");
                // The worker's total replaces the earlier one only when it is a positive Long.
                long k = total instanceof Long ? (Long) total : -1L;
                if (k > 0) {
                    out.put("total", k);
                }
                Object done = latest.progress.values.get("done");
                // Example: a .part of 3000000 bytes against a reported done of 2500000 gives
                // 3000000, because the larger figure wins.
                out.put("done", Math.max(partBytes, done instanceof Long ? (Long) done : 0L));
            }
            case 2, 5 -> out.put("state", "none");
            case 3 -> {
                out.put("state", "failed");
                out.put("reason", latest.outputData.getString("reason"));
                Object needMb = latest.outputData.values.get("needMb");
                // Values that are not Integers are reported as -1.
                out.put("needMb", needMb instanceof Integer ? (Integer) needMb : -1);
                Object freeMb = latest.outputData.values.get("freeMb");
                out.put("freeMb", freeMb instanceof Integer ? (Integer) freeMb : -1);
            }
            default -> throw new NoWhenBranchMatchedException();
        }
        return out;
    }

    /** Отменяет закачку, снимает уведомления, по wipe чистит каталог и сбрасывает состояние. */
    public static Map resetUpdates(Context context, Map opts) {
        WorkManagerImpl manager = WorkManagerImpl.getInstance(context);
        // Targets the unique name that startUpdate enqueues under.
        manager.workTaskExecutor.executeOnTaskThread(new CancelWorkRunnable(manager, "talrovo-update-download", true));
        cancelNotification(context, READY_NOTIFICATION_ID);
        cancelNotification(context, PROGRESS_NOTIFICATION_ID);
        int removed = 0;
        // Only a non-empty String counts as a directory; anything else disables wiping.
        String dirName = (opts != null ? opts.get("dir") : null) instanceof String s
                && s.length() > 0 ? s : null;
        File directory = dirName != null ? new File(dirName) : null;
        // A non-null dirName implies that opts is non-null, so opts.get("wipe") cannot hit a null
        // map.
        if (directory != null
                && Intrinsics.areEqual(opts.get("wipe"), Boolean.TRUE)) {
            File[] entries = directory.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    // Counts only regular files that are actually deleted. Subdirectories are
                    // skipped, and files that fail to delete are logged.
                    if (entry.isFile() && entry.delete()) {
                        removed++;
                    } else if (entry.isFile()) {
                        Log.w(TAG, "не удалился " + entry.getName());
                    }
                }
            }
        }
        // Clears everything, including spec.*, texts and counters. Afterwards getUpdateStatus
        // cannot report "ready" from the stored spec, and notifications go back to their default
        // texts.
        prefs(context).edit().clear().commit();
        // "removed" is 0 unless wipe ran.
        return MapsKt.mapOf(
                new Pair("ok", Boolean.TRUE),
                new Pair("removed", removed));
    }

    public static final String TAG = "TalrovoUpdate";
    public static final String CHANNEL_ID = "updates";
    public static final String POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS";
    /**
     * Used as both the notification id and the PendingIntent request code.
     */
    public static final int PROGRESS_NOTIFICATION_ID = 2000001;
    public static final int READY_NOTIFICATION_ID = 2000002;

    /**
     * Every method here reads and writes this one private preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("talrovo.updates", Context.MODE_PRIVATE);
    }

    /**
     * Upper bound for the blocking wait in findLatestWork.
     */
    private static final long QUERY_TIMEOUT_SECONDS = 5L;
    /** Задержка повтора закачки. */
    private static final long BACKOFF_DELAY_MILLIS = 30_000L;
}
