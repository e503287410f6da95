/*
 * Records tunnel runs and series so that a later process can report the ones an earlier process
 * left open. startSeries and endSeries keep the live series in static fields. They mirror an open
 * flag, id, start time, starter and boot count into private SharedPreferences, and endSeries
 * clears the flag again. reconcileOrphans runs once per process and passes the current boot count
 * to recoverRun and recoverSeries. Those two read any flag still set, clear it, and log either a
 * device reboot or a process that died without closing. The run keys are only read and cleared in
 * this class.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.common.ContextTask;
import java.util.Map;
import java.util.UUID;
import kotlin.collections.MapsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

/**
 * Учёт сеанса и серии туннеля для диагностики.
 *
 * Открытая серия отмечается в SharedPreferences. Незакрытые отметки сеанса и
 * серии прошлого процесса разбираются при следующем старте: по boot_count
 * отличается выключение устройства от ухода службы без штатной остановки.
 */
public final class TunnelRunTracker {

    /**
     * The same preferences file is opened by literal name in ServiceTask to store "config", so a
     * rename must change both places.
     */
    private static final String PREFS = "talrovo.tunnel";
    private static final String K_RUN_OPEN = "runOpen";
    private static final String K_RUN_ID = "runId";
    private static final String K_RUN_AT_MS = "runAtMs";
    private static final String K_RUN_BY = "runBy";
    private static final String K_RUN_LAUNCH = "runLaunch";
    private static final String K_RUN_BOOT = "runBoot";
    private static final String K_SERIES_OPEN = "seriesOpen";
    private static final String K_SERIES_ID = "seriesId";
    private static final String K_SERIES_AT_MS = "seriesAtMs";
    private static final String K_SERIES_BY = "seriesBy";
    private static final String K_SERIES_BOOT = "seriesBoot";

    // Незакрытый сеанс прошлого процесса, найденный при разборе; null — не найден.
    public static volatile Object lastRunState;
    /**
     * Set once reconcileOrphans begins, before any work, so a reconciliation that throws is still
     * never repeated in this process.
     */
    public static volatile boolean reconciled;
    public static volatile boolean runActive;
    public static volatile String runId = "";

    /** Серия: id, время старта, счётчики циклов и узлов. */
    public static volatile String seriesId = "";
    /**
     * Wall-clock start of the live series in ms. endSeries reports -1 duration when it is 0.
     */
    public static volatile long seriesStartMs;
    /**
     * startSeries resets cycles and nodes to zero and endSeries reports them. Nothing else in this
     * class changes them.
     */
    public static volatile int cycles;
    public static volatile int nodes;

    /**
     * reconcileOrphans is an instance method and locks on this object, so every caller must go
     * through this one instance for the once-per-process check to hold.
     */
    public static final TunnelRunTracker instance = new TunnelRunTracker();

    /**
     * Разбор незакрытых отметок сеанса и серии прошлого процесса. Выполняется
     * один раз за процесс.
     */
    public void reconcileOrphans(Context context) {
        // Unlocked fast path; the check is repeated under the lock so that two racing callers
        // cannot both proceed.
        if (reconciled) return;
        Context app = context.getApplicationContext();
        synchronized (this) {
            if (reconciled) return;
            reconciled = true;
        }
        // The run and series suppliers share one flagValue and differ only in their kind argument
        // (0 and 1).
        try {
            int boot = bootCount(app);
            Lazy flagValue = LazyKt.lazy(new ContextTask(app, 4));
            recoverRun(app, boot, new TunnelFlagSupplier(flagValue, 0));
            recoverSeries(app, boot, new TunnelFlagSupplier(flagValue, 1));
        } catch (Throwable t) {
            // Every failure is logged here and never propagated, so a startup caller is never
            // disrupted by reconciliation.
            JournalLog.logThrowable("service_killed: разбор пары сорвался", t);
        }
    }

    /** Текущий boot_count устройства; -1 если Settings недоступен. */
    private static int bootCount(Context app) {
        try {
            // BOOT_COUNT increases on each device boot, so a stored value that differs from the
            // current one means a reboot happened since the mark was written.
            return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Throwable ignored) { return -1; }
    }

    public static void recoverRun(Context app, int boot, TunnelFlagSupplier flag) {
        Map<String, Object> run;
        try {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean(K_RUN_OPEN, false)) {
                // The null checks cover a stored null string; a missing key already yields ""
                // through the default.
                String id = sp.getString(K_RUN_ID, "");
                String by = sp.getString(K_RUN_BY, "");
                run = MapsKt.mapOf(new Pair[] {
                    new Pair("runId", id == null ? "" : id),
                    new Pair("startedAtMs", sp.getLong(K_RUN_AT_MS, 0L)),
                    new Pair("startedBy", by == null ? "" : by),
                    new Pair("launchSeq", sp.getInt(K_RUN_LAUNCH, 0)),
                    new Pair("bootCount", sp.getInt(K_RUN_BOOT, -1))
                });
            } else {
                run = null;
            }
        } catch (Throwable t) {
            JournalLog.logThrowable("store run read", t);
            // If the marks cannot be read, the open flag stays set and the next process tries
            // again.
            return;
        }
        if (run == null) return;
        // The flag is cleared before the orphan is classified so each orphan is reported once. If
        // the commit fails the mark stays and is reported again by the next process.
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(K_RUN_OPEN, false).commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store run close", t);
        }

        // getInt values arrive boxed as Integer; anything else counts as unknown (-1).
        int fromBoot = run.get("bootCount") instanceof Integer i ? i : -1;
        // Reboot needs both counts known, different and the supplier to return true. Stored 41
        // with current 42 gives device_boot; a stored -1 always falls through to the killed
        // report.
        if (fromBoot != -1 && boot != -1 && fromBoot != boot
                && (Boolean) flag.invoke()) {
            // Only the run path stores a stop reason; recoverSeries logs the reboot without
            // calling storeStop.
            TunnelUtil.storeStop(app, "device_boot",
                "устройство выключили с поднятым VPN");
            JournalLog.log("service_stop: run=" + run.get("runId")
                + " reason=device_boot — служба прошлой загрузки устройства"
                + " (by=" + run.get("startedBy") + " launch=" + run.get("launchSeq") + ")", "info");
            return;
        }
        // lastRunState is set only for the killed case, not for a reboot.
        lastRunState = run;
        long startedAt = run.get("startedAtMs") instanceof Long l ? l : 0L;
        // Lifetime is in seconds, for example a start 90000 ms ago gives lived_s=90; -1 when no
        // start time was stored.
        long lived = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 1000 : -1;
        JournalLog.log("service_killed: пары нет — служба ушла без service_stop (run="
            + run.get("runId") + " by=" + run.get("startedBy")
            + " launch=" + run.get("launchSeq") + " lived_s=" + lived + ")", "error");
    }

    /**
     * Открыть серию и отметить её в SharedPreferences. Открытая прежде серия
     * закрывается с результатом superseded.
     */
    public static void startSeries(Context context, String startedBy) {
        Context app = context.getApplicationContext();
        // An open series is closed first. Its stop code becomes the new starter's startedBy.
        if (seriesId.length() > 0) endSeries(app, "superseded", startedBy);
        String uuid = UUID.randomUUID().toString();
        // The id is the first six characters of a random UUID, e.g. "1b4e28ba-2fa1-..." gives
        // "1b4e28".
        seriesId = uuid.substring(0, 6);
        seriesStartMs = System.currentTimeMillis();
        cycles = 0;
        nodes = 0;
        try {
            SharedPreferences.Editor ed = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_SERIES_OPEN, true)
                .putString(K_SERIES_ID, seriesId)
                .putLong(K_SERIES_AT_MS, System.currentTimeMillis())
                .putString(K_SERIES_BY, startedBy)
                .putInt(K_SERIES_BOOT, bootCount(app));
            // commit is synchronous, so the open mark is on disk before series_start is logged.
            ed.commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store series open", t);
        }
        JournalLog.log("series_start: id=" + seriesId + " by=" + startedBy, "info");
    }

    /**
     * Закрыть серию и снять отметку в SharedPreferences. Пишет в журнал исход,
     * код, счётчики и длительность серии.
     */
    public static void endSeries(Context context, String result, String stopReason) {
        String id = seriesId;
        // An empty id means no series is open. The id is cleared before the write, so a repeated
        // call logs nothing twice.
        if (id.length() == 0) return;
        seriesId = "";
        try {
            context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(K_SERIES_OPEN, false).commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store series close", t);
        }
        // Duration here is in milliseconds, unlike the seconds reported by recovery.
        long life = seriesStartMs > 0 ? (System.currentTimeMillis() - seriesStartMs) : -1;
        // connected/stopped — штатный исход (info), остальное — warn.
        String level = result.equals("connected") || result.equals("stopped") ? "info" : "warn";
        JournalLog.log("series_end: id=" + id + " result=" + result + " code=" + stopReason
            + " cycles=" + cycles + " nodes=" + nodes + " ms=" + life, level);
    }

    public static void recoverSeries(Context app, int boot, TunnelFlagSupplier flag) {
        Map<String, Object> series;
        try {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean(K_SERIES_OPEN, false)) {
                String id = sp.getString(K_SERIES_ID, "");
                String by = sp.getString(K_SERIES_BY, "");
                series = MapsKt.mapOf(new Pair[] {
                    new Pair("seriesId", id == null ? "" : id),
                    new Pair("startedAtMs", sp.getLong(K_SERIES_AT_MS, 0L)),
                    new Pair("startedBy", by == null ? "" : by),
                    new Pair("bootCount", sp.getInt(K_SERIES_BOOT, -1))
                });
            } else {
                series = null;
            }
        } catch (Throwable t) {
            JournalLog.logThrowable("store series read", t);
            return;
        }
        if (series == null) return;
        // Cleared before classifying, with the same report-once rule as recoverRun.
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(K_SERIES_OPEN, false).commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store series close", t);
        }

        int fromBoot = series.get("bootCount") instanceof Integer i ? i : -1;
        // Same reboot test as recoverRun. Only a log line is written here and no stop reason is
        // stored.
        if (fromBoot != -1 && boot != -1 && fromBoot != boot
                && (Boolean) flag.invoke()) {
            JournalLog.log("series_end: серия " + series.get("seriesId")
                + " оборвана выключением устройства — result=device_boot"
                + " by=" + series.get("startedBy"), "info");
            return;
        }
        long startedAt = series.get("startedAtMs") instanceof Long l ? l : 0L;
        // Seconds since the stored start, or -1 when none was stored.
        long lived = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 1000 : -1;
        JournalLog.log("series_end: серия " + series.get("seriesId")
            + " осталась без исхода — result=lost_with_process"
            + " by=" + series.get("startedBy") + " lived_s=" + lived, "error");
    }
}
