/*
 * Turns the platform's record of how this app's processes ended into field maps that can be
 * logged. recentExits asks the ActivityManager for the exit history and keeps only entries newer
 * than a timestamp stored in SharedPreferences. It then advances that timestamp and passes each
 * fresh entry through toMap and logExit. toMap names the numeric reason and importance, derives a
 * verdict from both, and for crashes and ANRs extracts a short signature from the trace. logExit
 * flattens one map into a single journal line whose level follows the verdict, and below API 30 or
 * on any failure the result is an empty list.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.text.MatchResult;
import app.display.Format;
import app.display.PlatformCompat;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import java.util.Iterator;

/** Причины завершения процесса (Android 11+): читает историю ApplicationExitInfo, переводит
 *  новые записи в карты полей и пишет каждую в журнал. */
public abstract class ExitReports {
    public static volatile long lastExitSeenAt;
    /** Строка стека: "at класс.метод(Файл:строка)", номер строки необязателен. */
    public static final Regex STACK_FRAME = new Regex("^at\\s+([\\w.$]+)\\([^:)]*(?::(\\d+))?\\)");
    /** Строка с именем исключения, в том числе после "Caused by:". */
    public static final Regex EXCEPTION_LINE = new Regex("^(?:Caused by:\\s*)?([\\w.$]+(?:Exception|Error|Throwable)[\\w.$]*)");

    /** Одна запись выхода как карта полей; для падений и ANR добавляет короткую подпись из трассы. */
    public static HashMap toMap(ApplicationExitInfo info) {
        // Holds up to eleven keys: reason, reasonCode, subReason, importance, verdict, atMs,
        // pssKb, rssKb, summary, localDescription and, for some crashes, crashSig.
        HashMap map = new HashMap<>(9);
        int reason = info.getReason();
        String reasonName;
        // Reason codes 0 to 16 get fixed names, and any other code gets a name built by
        // Format.prefixed with the "code_" prefix, so an unexpected value still yields a string.
        switch (reason) {
            case 0:
                reasonName = "unknown";
                break;
            case 1:
                reasonName = "exit_self";
                break;
            case 2:
                reasonName = "signaled";
                break;
            case 3:
                reasonName = "low_memory";
                break;
            case 4:
                reasonName = "crash";
                break;
            case 5:
                reasonName = "crash_native";
                break;
            case 6:
                reasonName = "anr";
                break;
            case 7:
                reasonName = "init_failure";
                break;
            case 8:
                reasonName = "permission_change";
                break;
            case 9:
                reasonName = "excessive_resource";
                break;
            case 10:
                reasonName = "user_requested";
                break;
            case 11:
                reasonName = "user_stopped";
                break;
            case 12:
                reasonName = "dependency_died";
                break;
            case 13:
                reasonName = "other";
                break;
            case 14:
                reasonName = "freezer";
                break;
            case 15:
                reasonName = "package_state_change";
                break;
            case 16:
                reasonName = "package_updated";
                break;
            default:
                reasonName = Format.prefixed(reason, "code_");
                break;
        }
        map.put("reason", reasonName);
        map.put("reasonCode", info.getReason());
        // The "subReason" key carries getStatus(), not a separate sub-reason value.
        map.put("subReason", info.getStatus());
        int importance = info.getImportance();
        String importanceName;
        // Importance uses the same naming scheme: eight known values get names, and anything else
        // is prefixed with "code_".
        switch (importance) {
            case 100:
                importanceName = "foreground";
                break;
            case 125:
                importanceName = "foreground_service";
                break;
            case 200:
                importanceName = "visible";
                break;
            case 230:
                importanceName = "perceptible";
                break;
            case 300:
                importanceName = "service";
                break;
            case 325:
                importanceName = "top_sleeping";
                break;
            case 400:
                importanceName = "cached";
                break;
            case 1000:
                importanceName = "gone";
                break;
            default:
                importanceName = Format.prefixed(importance, "code_");
                break;
        }
        map.put("importance", importanceName);
        // Процесс был на переднем плане, виден или заметен пользователю в момент смерти.
        boolean live = importance == 100 || importance == 125 || importance == 200 || importance == 230;
        String verdict;
        // The verdict combines reason and importance. Self exits and package updates give
        // "self_exit", low memory and excessive resource use give "memory", and reasons 4 to 7
        // give "our_crash" whatever the importance. For the rest, a live process gives
        // "live_service_killed"; otherwise reason 0 stays "unknown", 13 gives "other" and the
        // remainder "background_killed". Example: reason 2 with importance 125 gives
        // live_service_killed, and with importance 400 background_killed.
        switch (reason) {
            case 0:
                verdict = live ? "live_service_killed" : "unknown";
                break;
            case 1:
            case 16:
                verdict = "self_exit";
                break;
            case 3:
            case 9:
                verdict = "memory";
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                verdict = "our_crash";
                break;
            case 13:
                verdict = live ? "live_service_killed" : "other";
                break;
            default:
                verdict = live ? "live_service_killed" : "background_killed";
                break;
        }
        map.put("verdict", verdict);
        map.put("atMs", info.getTimestamp());
        map.put("pssKb", info.getPss());
        map.put("rssKb", info.getRss());
        String crashSig = null;
        String summary;
        // Any failure while reading or decoding the state summary leaves "summary" null instead of
        // aborting the map.
        try {
            byte[] stateSummary = info.getProcessStateSummary();
            if (stateSummary != null) {
                summary = new String(stateSummary, Charsets.UTF_8);
            } else {
                summary = null;
            }
        } catch (Throwable t) {
            summary = null;
        }
        map.put("summary", summary);
        String description = info.getDescription();
        // A missing description is stored as an empty string, which logExit then leaves out.
        map.put("localDescription", description == null ? "" : description);
        // Only reasons 4, 5 and 6 read a trace, so init failures (7) count as our_crash but never
        // get a crashSig.
        if (info.getReason() == 4 || info.getReason() == 5 || info.getReason() == 6) {
            // Читаем не больше 16 КБ трассы; поток закрываем в любом случае.
            String trace;
            try {
                InputStream in = info.getTraceInputStream();
                if (in != null) {
                    try {
                        byte[] buffer = new byte[16384];
                        int total;
                        int read;
                        // read may return fewer bytes than asked, so the loop keeps filling from
                        // offset total until the buffer holds 16384 bytes or the stream returns a
                        // non-positive count. A 40000-byte trace thus contributes its first 16384
                        // bytes, and a 3000-byte one all 3000.
                        for (total = 0; total < 16384; total += read) {
                            read = in.read(buffer, total, 16384 - total);
                            if (read <= 0) {
                                break;
                            }
                        }
                        trace = new String(buffer, 0, total, Charsets.UTF_8);
                    } catch (Throwable e) {
                        // On a read failure the stream is closed with the failure attached and the
                        // exception is rethrown to the outer handler, which logs it and leaves
                        // trace null.
                        CloseableKt.closeFinally(in, e);
                        throw e;
                    }
                    in.close();
                } else {
                    trace = null;
                }
            } catch (Throwable t) {
                JournalLog.logThrowable("exit: трасса не прочиталась", t);
                trace = null;
            }
            if (trace != null) {
                // Подпись падения: до 10 кадров стека или имён исключений.
                ArrayList frames = new ArrayList<>(12);
                Iterator lines = StringsKt.lineSequence(trace).iterator();
                while (lines.hasNext()) {
                    // Lines are trimmed first because both patterns are anchored at the start, so
                    // indented "at" lines would otherwise never match.
                    String line = StringsKt.trim((String) lines.next()).toString();
                    if (line.length() == 0) {
                        continue;
                    }
                    // Example: "at a.B.run(B.java:42)" adds "a.B.run:42", while a frame without a
                    // line number, such as "at a.B.run(Native Method)", adds just "a.B.run".
                    MatchResult frame = STACK_FRAME.find(line, 0);
                    if (frame != null) {
                        String lineNumber = (String) frame.getGroupValues().get(2);
                        frames.add(lineNumber.length() == 0 ? (String) frame.getGroupValues().get(1)
                                : frame.getGroupValues().get(1) + ":" + lineNumber);
                    } else {
                        // Lines that are not frames are tried as exception names, e.g. "Caused by:
                        // java.io.IOException: boom" adds "java.io.IOException"; every other line
                        // is skipped.
                        MatchResult exception = EXCEPTION_LINE.find(line, 0);
                        if (exception == null) {
                            continue;
                        }
                        String exceptionName = (String) exception.getGroupValues().get(1);
                        if (exceptionName == null) {
                            continue;
                        }
                        frames.add(exceptionName);
                    }
                    // Frames and exception names share one limit of ten entries.
                    if (frames.size() >= 10) {
                        break;
                    }
                }
                if (!frames.isEmpty()) {
                    // Entries are joined with " | " and the result is capped with
                    // StringsKt.take(…, 700); when nothing matched, no crashSig key is written.
                    crashSig = StringsKt.take(CollectionsKt.joinToString(frames, " | ", "", "", -1, "...", null), 700);
                }
            }
        }
        if (crashSig != null) {
            map.put("crashSig", crashSig);
        }
        return map;
    }

    /** Записи о завершении процесса, новее уже увиденных: каждая пишется в журнал и
     *  возвращается картой полей. Порог "увидено" хранится в SharedPreferences. */
    public static List recentExits(Context context) {
        // Every early exit returns this shared empty list, never null.
        List empty = CollectionsKt.emptyList();
        // ApplicationExitInfo exists only from API 30, so older releases get the empty list.
        if (Build.VERSION.SDK_INT >= 30) {
            ActivityManager am = null;
            try {
                // A failed service lookup leaves am null, which also ends in the empty list.
                am = context.getApplicationContext().getSystemService(ActivityManager.class);
            } catch (Throwable ignored) {
            }
            try {
                if (am != null) {
                    Iterable exits = PlatformCompat.historicalExitReasons(am, context.getPackageName());

                    // Только не увиденные раньше: система хранит записи о завершении долго.
                    long seenAt = 0;
                    // If the stored threshold can't be read it stays 0, so the whole history
                    // counts as fresh.
                    try {
                        seenAt = context.getApplicationContext().getApplicationContext()
                                .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                                .getLong("exitsSeenAtMs", 0);
                    } catch (Throwable ignored) {
                    }
                    final ArrayList fresh = new ArrayList();
                    for (Object x : exits) {
                        // Only strictly newer entries count: with a stored 5000, entries at 5000
                        // and 6000 leave just the one at 6000.
                        if (((ApplicationExitInfo) x).getTimestamp() > seenAt) fresh.add(x);
                    }
                    if (!fresh.isEmpty()) {
                        // The threshold advances to the newest fresh timestamp (6000 in that
                        // example) and is committed before the entries are mapped, so later calls
                        // skip these entries. A non-positive maximum is not stored, and a failed
                        // commit is only logged.
                        long newestSeenAt = 0;
                        for (Object x : fresh) {
                            long t = ((ApplicationExitInfo) x).getTimestamp();
                            if (t > newestSeenAt) newestSeenAt = t;
                        }
                        if (newestSeenAt > 0) {
                            try {
                                context.getApplicationContext().getApplicationContext()
                                        .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                                        .edit().putLong("exitsSeenAtMs", newestSeenAt).commit();
                            } catch (Throwable ie) { JournalLog.logThrowable("store exits seen", ie); }
                        }

                        // Each fresh entry is logged as a side effect of this call, in the
                        // history's iteration order.
                        List out = new ArrayList(CollectionsKt.collectionSizeOrDefault(fresh, 10));
                        for (Object x : fresh) {
                            HashMap m = toMap((ApplicationExitInfo) x);
                            logExit(m);
                            out.add(m);
                        }
                        return out;
                    }
                }
            } catch (Throwable t) {
                // Any failure while reading or mapping the history is logged and discards all maps
                // collected so far.
                JournalLog.logThrowable("exit: история не прочиталась", t);
                return empty;
            }
        }
        return empty;
    }

    /** Пишет одну запись ([toMap]) в журнал строкой "process_exit: ..."; уровень зависит от вердикта. */
    public static void logExit(HashMap m) {
        // A missing or non-string verdict is logged as "unknown" and therefore, through the
        // default case below, at error level.
        Object verdictValue = m.get("verdict");
        String verdict = verdictValue instanceof String ? (String) verdictValue : null;
        if (verdict == null) {
            verdict = "unknown";
        }
        // Optional parts are appended only when present with the expected type and a non-empty or
        // positive value. An example line is "process_exit: signaled verdict=background_killed
        // importance=cached pss_kb=5120".
        StringBuilder builder = new StringBuilder("process_exit: ");
        builder.append(m.get("reason"));
        builder.append(" verdict=");
        builder.append(verdict);
        Object importance = m.get("importance");
        if (importance instanceof String && ((String) importance).length() > 0) {
            builder.append(" importance=");
            builder.append((String) importance);
        }
        Object subReason = m.get("subReason");
        // A subReason of 0 is left out, and pssKb and atMs are left out unless positive.
        if (subReason instanceof Integer && ((Integer) subReason).intValue() != 0) {
            builder.append(" sub=");
            builder.append(((Integer) subReason).intValue());
        }
        Object pss = m.get("pssKb");
        if (pss instanceof Long && ((Long) pss).longValue() > 0L) {
            builder.append(" pss_kb=");
            builder.append(((Long) pss).longValue());
        }
        Object at = m.get("atMs");
        if (at instanceof Long && ((Long) at).longValue() > 0L) {
            builder.append(" at_ms=");
            builder.append(((Long) at).longValue());
        }
        Object summary = m.get("summary");
        if (summary instanceof String && ((String) summary).length() > 0) {
            builder.append(" [");
            builder.append((String) summary);
            builder.append(']');
        }
        Object description = m.get("localDescription");
        if (description instanceof String && ((String) description).length() > 0) {
            builder.append(" (");
            builder.append((String) description);
            builder.append(')');
        }
        Object crashSig = m.get("crashSig");
        if (crashSig instanceof String && ((String) crashSig).length() > 0) {
            builder.append(" sig=");
            builder.append((String) crashSig);
        }
        String level;
        // self_exit logs at info, background_killed and other at warn, and memory, our_crash,
        // live_service_killed and unknown fall to error.
        switch (verdict) {
            case "self_exit":
                level = "info";
                break;
            case "background_killed":
            case "other":
                level = "warn";
                break;
            default:
                level = "error";
                break;
        }
        JournalLog.log(builder.toString(), level);
    }
}
