/*
 * Paths of the core's log files and the read offsets that flushLogs keeps per file. collectTail
 * consumes: it returns only the complete lines written since the stored offset and moves the
 * offset past them. appendTagged is for the UI journal and only reads a tail, leaving the offsets
 * alone. appendNote adds a stamped line to the notes file.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.tunnel.JournalLog;
import app.tunnel.ServiceJournal;

public final class AppPaths {
    public static final AppPaths instance = new AppPaths();

    /** Смещения чтения по имени файла (и по ключу routes:xray-error.log). */
    public static final HashMap offsets = new HashMap();

    /** Метка времени в начале строки моста: "[2024-01-01 12:00:00] ". */
    public static final Pattern STAMP = Pattern.compile("^\\[\\d[^\\]]*\\]\\s*");

    /** Каталог логов ядра, моста и заметок. */
    public static File notesDir(Context context) {
        File dir = new File(context.getFilesDir(), "core-log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File xrayLog(Context context) {
        return new File(notesDir(context), "xray-error.log");
    }

    public static File hevLog(Context context) {
        return new File(notesDir(context), "hev-tun.log");
    }

    /**
     * Adds tag + ": " + line for every complete line since the stored offset, at most the last
     * 64 KiB. With no stored offset the read starts at the current end; a file that shrank is read
     * from 0.
     */
    public static void collectTail(File file, String tag, List out) throws IOException {
        if (!file.exists()) {
            return;
        }
        synchronized (offsets) {
            long size = file.length();
            Long stored = (Long) offsets.get(file.getName());
            long offset = stored == null ? size : (stored > size ? 0 : stored);
            long from = Math.max(offset, size - 65536);
            if (from >= size) {
                offsets.put(file.getName(), size);
                return;
            }
            byte[] bytes = read(file, from, size);
            int begin = 0;
            // A trimmed read starts inside a line; that partial line is skipped.
            if (from > offset) {
                while (begin < bytes.length && bytes[begin] != '\n') begin++;
                begin++;
            }
            int end = bytes.length - 1;
            while (end >= begin && bytes[end] != '\n') end--;
            if (end < begin) {
                offsets.put(file.getName(), from + Math.min(begin, bytes.length));
                return;
            }
            addLines(new String(bytes, begin, end - begin, StandardCharsets.UTF_8), tag, out);
            offsets.put(file.getName(), from + end + 1);
        }
    }

    /** Хвост файла (до 64 КБ) строками tag + ": " + строка, без сдвига смещений. */
    public static void appendTagged(File file, String tag, List out) {
        if (!file.exists() || file.length() == 0) {
            return;
        }
        try {
            long size = file.length();
            long from = Math.max(0, size - 65536);
            String text = new String(read(file, from, size), StandardCharsets.UTF_8);
            if (from > 0) {
                int nl = text.indexOf('\n');
                text = nl < 0 ? "" : text.substring(nl + 1);
            }
            addLines(text, tag, out);
        } catch (IOException e) {
            JournalLog.logThrowable("core log: хвост " + file.getName() + " не прочитался", e);
        }
    }

    private static byte[] read(File file, long from, long until) throws IOException {
        byte[] bytes = new byte[(int) (until - from)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(from);
            raf.readFully(bytes);
        }
        return bytes;
    }

    private static void addLines(String text, String tag, List out) {
        for (String line : text.split("\n")) {
            line = STAMP.matcher(line.trim()).replaceFirst("");
            if (line.length() > 0) {
                out.add(tag + ": " + line);
            }
        }
    }

    /** Дописывает строку с меткой времени в talrovo-notes.log. */
    public void appendNote(Context context, String text) {
        String line = ServiceJournal.formatLine(System.currentTimeMillis(), "note", text) + "\n";
        try (FileOutputStream out = new FileOutputStream(new File(notesDir(context), "talrovo-notes.log"), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            JournalLog.logThrowable("core: заметка не записалась", t);
        }
    }
}
