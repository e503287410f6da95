/*
 * The update download that UpdateManager enqueues as unique work. It fetches spec.url into
 * spec.dir/spec.fileName through a ".part" file, resuming with a Range request when a part is
 * already there, and reports progress as {done, total} (Longs) and in the progress notification.
 * A lack of space or a refusing server fails the work with a reason (needMb/freeMb as Integers for
 * space); I/O and network errors are recorded and retried with the back-off UpdateManager set.
 * The finished part must match spec.size (when known) and spec.sha256 (when given, in lower
 * case). It is then renamed, and the "<fileName>.sha256" marker with the computed hash is written
 * last, so isDownloadVerified turns true in one step; then the ready notification is shown.
 */
package ru.talrovo.app.updates;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

import updater.UpdateInfo;
import updater.UpdateManager;
import common.AppStatics;
import notification.NotifierCompat;

/** Закачка файла обновления с докачкой и сверкой. */
public final class UpdateDownloadWorker extends Worker {
    public static final long MB = 1024L * 1024L;
    /** Запас места сверх недостающих байт. */
    public static final long SPACE_MARGIN = 8L * MB;
    /**
     * Minimum gap in milliseconds between progress reports.
     */
    public static final long PROGRESS_EVERY_MS = 500L;

    public UpdateDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = context();
        // Every run counts as an attempt, even one that ends at once on a bad spec or an already
        // verified file.
        UpdateManager.incrementCounter(context, "attempts");
        // The input data must carry url, version, sha256, dir and fileName as non-empty strings.
        // If any is missing, the work fails with bad_spec instead of retrying.
        UpdateInfo spec = AppStatics.updateSpecFrom(input().values);
        if (spec == null) {
            UpdateManager.recordError(context, "в задаче нет спецификации файла");
            return failed("bad_spec", null, null);
        }
        // When the file is already verified, the run only swaps the progress notification for the
        // ready one.
        if (UpdateManager.isDownloadVerified(spec)) {
            UpdateManager.cancelNotification(context, UpdateManager.PROGRESS_NOTIFICATION_ID);
            UpdateManager.showReadyNotification(context);
            return Result.success();
        }
        try {
            // setForeground can throw; the class name of the refusal is saved under
            // foregroundDenied in talrovo.updates.
            setForeground(UpdateManager.PROGRESS_NOTIFICATION_ID, UpdateManager.buildProgressNotification(context, null));
        } catch (Throwable denied) {
            // Без foreground (API 31+ из фона) качаем дальше, причину отдаём в статус.
            context.getSharedPreferences("talrovo.updates", Context.MODE_PRIVATE).edit()
                    .putString("foregroundDenied", denied.getClass().getSimpleName()).commit();
        }
        File dir = new File(spec.dir);
        File part = new File(dir, spec.fileName + ".part");
        File target = new File(dir, spec.fileName);
        HttpURLConnection connection = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("каталог " + dir + " не создан");
            }
            // have is the resume point: the bytes already in the part file. A part longer than a
            // known size cannot be a prefix of the file, so it is deleted and the download starts
            // from zero.
            long have = part.isFile() ? part.length() : 0L;
            if (spec.size > 0 && have > spec.size) {
                part.delete();
                have = 0L;
            }
            // With a known size, only the remaining bytes need room. With an unknown size, missing
            // is 0, so the check passes here and is repeated once the response gives a length.
            Result noSpace = checkSpace(dir, spec.size > 0 ? spec.size - have : 0L);
            if (noSpace != null) {
                return noSpace;
            }
            connection = (HttpURLConnection) new URL(spec.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (have > 0) {
                // Asks for the tail from offset have; for example, have 1048576 sends
                // "bytes=1048576-".
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            boolean append;
            // A 206 with a part on disk means the server honoured Range, so bytes are appended. A
            // 200 sends the whole file, so the part is overwritten and a discarded part counts as
            // a restart.
            if (code == HttpURLConnection.HTTP_PARTIAL && have > 0) {
                append = true;
                UpdateManager.incrementCounter(context, "resumes");
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                if (have > 0) {
                    UpdateManager.incrementCounter(context, "restarts");
                }
                have = 0L;
            } else if (code == 416) {
                // Сервер не отдаёт хвост: часть испорчена, в следующий раз качаем заново.
                part.delete();
                UpdateManager.recordError(context, "HTTP 416, докачка невозможна");
                return Result.retry();
            } else if (code >= 400 && code < 500) {
                UpdateManager.recordError(context, "HTTP " + code);
                return failed("http_" + code, null, null);
            } else {
                throw new IOException("HTTP " + code);
            }
            // On a 206 the content length is the remaining bytes, so total adds have: 40 MB on
            // disk plus a 60 MB tail gives 100 MB. Without a length, spec.size is used, and a
            // total of 0 or less turns the percent off.
            long length = connection.getContentLengthLong();
            long total = length >= 0 ? have + length : spec.size;
            if (total > 0) {
                context.getSharedPreferences("talrovo.updates", Context.MODE_PRIVATE).edit().putLong("total", total).commit();
                if (spec.size <= 0) {
                    noSpace = checkSpace(dir, total - have);
                    if (noSpace != null) {
                        return noSpace;
                    }
                }
            }
            long done = have;
            long reportedAt = Long.MIN_VALUE;
            int percentShown = -1;
            byte[] buffer = new byte[64 * 1024];
            // A stop during connecting returns before the part is opened, so a non-append open
            // cannot truncate it.
            if (isStopped()) {
                return Result.retry();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Each chunk checks isStopped first, so a cancelled download keeps its written
                    // bytes in the part file for a later resume.
                    if (isStopped()) {
                        return Result.retry();
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // Монотонные часы процесса: от них зависит только частота отчётов.
                    long now = System.nanoTime() / 1000000L;
                    // Starting reportedAt at Long.MIN_VALUE makes the first chunk report at once;
                    // after that, at most one report goes out per PROGRESS_EVERY_MS.
                    if (reportedAt == Long.MIN_VALUE || now - reportedAt >= PROGRESS_EVERY_MS) {
                        reportedAt = now;
                        Map<String, Object> progress = new HashMap<>();
                        progress.put("done", Long.valueOf(done));
                        progress.put("total", Long.valueOf(total));
                        setProgress(new Data(progress));
                        // The percent is capped at 100 and is -1 without a total: done 52428800 of
                        // total 104857600 gives 50. The notification is rebuilt only when that
                        // number changes.
                        int percent = total > 0 ? (int) Math.min(100L, done * 100L / total) : -1;
                        if (percent >= 0 && percent != percentShown) {
                            percentShown = percent;
                            new NotifierCompat(context).notify(null, UpdateManager.PROGRESS_NOTIFICATION_ID,
                                    UpdateManager.buildProgressNotification(context, percent));
                        }
                    }
                }
            }
            if (isStopped()) {
                return Result.retry();
            }
            // The size is read from the file itself, which includes bytes kept from earlier runs.
            long got = part.length();
            if (spec.size > 0 && got != spec.size) {
                part.delete();
                UpdateManager.recordError(context, "размер " + got + " вместо " + spec.size);
                return failed("size_mismatch", null, null);
            }
            String hash = sha256(part);
            // The comparison is exact, so spec.sha256 must be lower-case hex like the result of
            // sha256; an empty expected hash skips the check.
            if (spec.sha256 != null && spec.sha256.length() > 0 && !hash.equals(spec.sha256)) {
                part.delete();
                UpdateManager.recordError(context, "sha256 не сошлась: " + hash);
                return failed("hash_mismatch", null, null);
            }
            if (isStopped()) {
                return Result.retry();
            }
            // An existing target is deleted first because renameTo may not replace it. A failure
            // of either step goes to the catch and is retried.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("не переименовать " + part.getName());
            }
            // Запись суммы — последней: с ней файл считается готовым.
            try (OutputStream marker = new FileOutputStream(new File(dir, spec.fileName + ".sha256"))) {
                marker.write(hash.getBytes(StandardCharsets.UTF_8));
            }
            UpdateManager.cancelNotification(context, UpdateManager.PROGRESS_NOTIFICATION_ID);
            UpdateManager.showReadyNotification(context);
            return Result.success();
        } catch (Throwable error) {
            if (isStopped()) {
                // Отменили (сброс): ошибку не записываем, сброс уже чистит состояние.
                return Result.retry();
            }
            // Failures of a running download, such as 5xx codes, I/O errors or a failed rename,
            // are recorded and retried with the work's back-off.
            UpdateManager.recordError(context, error.getClass().getSimpleName() + ": " + error.getMessage());
            return Result.retry();
        } finally {
            // Runs on every exit after the connection opened, including the early failure and
            // retry returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** null — места хватает; иначе провал с needMb/freeMb. */
    public static Result checkSpace(File dir, long missing) {
        // A missing value of 0 or less always passes. The need is rounded up to whole MB with the
        // margin added: 3 MB missing needs 11 MB, and with 5.5 MB free the failure reports needMb
        // 11 and freeMb 5.
        long free = dir.getUsableSpace();
        if (missing <= 0 || free >= missing + SPACE_MARGIN) {
            return null;
        }
        return failed("no_space", Integer.valueOf((int) ((missing + SPACE_MARGIN + MB - 1) / MB)), Integer.valueOf((int) (free / MB)));
    }

    /**
     * needMb and freeMb are added only together, when needMb is given; every other reason carries
     * reason alone.
     */
    public static Result failed(String reason, Integer needMb, Integer freeMb) {
        Map<String, Object> output = new HashMap<>();
        output.put("reason", reason);
        if (needMb != null) {
            output.put("needMb", needMb);
            output.put("freeMb", freeMb);
        }
        return Result.failure(new Data(output));
    }

    /** SHA-256 файла в нижнем регистре. */
    public static String sha256(File file) throws Exception {
        // Reads the file in 64 KB chunks, so large downloads are hashed without loading them
        // whole.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // Each byte becomes two hex digits, high nibble first. Character.forDigit yields
            // lower-case letters, so the result is 64 characters long.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }
}
