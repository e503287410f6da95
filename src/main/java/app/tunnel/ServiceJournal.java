/*
 * Keeps a line-per-entry text journal in service-log/service.log under the app's files directory
 * and reads recent lines back. start runs once per process: it stores the application context and
 * bumps a launch counter kept in shared preferences. append opens the writer lazily, tracks the
 * file's byte size in journalBytes and calls rotate once that passes 256 KiB. readTail and
 * readSince read only a trailing window of the file. The writer, the byte count and the date
 * formatter are shared statics guarded by lock.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.MatchResult;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;

public abstract class ServiceJournal {
   /**
    * Produces a 29-character prefix: the literal +0000 (5), a space, a 10-character date, a space
    * and a 12-character time with milliseconds. Because it is fixed-width, zero-padded and in UTC,
    * these prefixes sort by time as plain strings, which scanLines relies on.
    */
   public static final SimpleDateFormat timestampFormat;
   public static volatile Context appContext;
   public static final String sessionId;
   public static final AtomicLong sequence;
   public static volatile String lastTag;
   /**
    * Also serialises timestampFormat, since SimpleDateFormat is not safe for concurrent use.
    */
   public static final Object lock;
   public static BufferedWriter journalWriter;
   /**
    * Seeded from the file length by openWriter and zeroed by rotate.
    */
   public static long journalBytes;
   public static volatile long lastCheckedMs;
   public static volatile long shippedAtMs;
   public static volatile int launchSeq;
   public static final Regex linePattern;
   public static final Regex timestampPattern;

   static {
      SimpleDateFormat format = new SimpleDateFormat("'+0000' yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      timestampFormat = format;
      String uuidStr = UUID.randomUUID().toString();
      uuidStr.getClass();
      sessionId = StringsKt.take(uuidStr, 8);
      sequence = new AtomicLong(0L);
      lock = new Object();
      lastCheckedMs = -1L;
      shippedAtMs = -1L;
      // The expression expects the text after the stamp and its space: a tag with no spaces, then
      // #digits (group 1) and s= followed by lowercase hex (group 2).
      linePattern = new Regex("^\\S+ #(\\d+) s=([0-9a-f]+)");
      timestampPattern = new Regex("\\+0000 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}");
   }

   public static void append(Context context, long time, String tag, String message) throws IOException {
      synchronized (lock) {
         BufferedWriter writer = journalWriter;
         // A rotation nulls the writer, so the next line opens a fresh service.log here.
         if (writer == null) writer = openWriter(context);

         String line = formatLine(time, tag, message);
         writer.write(line);
         writer.write("\n");
         writer.flush();

         // UTF-8 encoded length of the line
         long lineBytes = 0;
         // Example: 10 ASCII characters plus 3 Cyrillic letters count 10 + 3×2 = 16, and the
         // newline adds 1 below. A surrogate pair counts as 4 and an unpaired surrogate as 3.
         for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            if (c < 0x80) {
               lineBytes += 1;
               i += 1;
            }
            else if (c < 0x800) {
               lineBytes += 2;
               i += 1;
            }
            else if (Character.isHighSurrogate(c) && i + 1 < line.length() && Character.isLowSurrogate(line.charAt(i + 1))) {
               lineBytes += 4;
               i += 2;
            }
            else {
               lineBytes += 3;
               i += 1;
            }
         }
         long newBytes = journalBytes + lineBytes + 1;
         journalBytes = newBytes;
         // The check runs after the write, so the file can pass 262144 bytes by up to one line
         // before it is moved aside.
         if (newBytes > 256 * 1024) {
            rotate(context);
         }
      }
   }

   public static void start(Context context) {
      // appContext is volatile, so this unlocked check is a fast path. The second check inside
      // lock stops two racing callers from both incrementing launchSeq.
      if (appContext != null) return;
      Context app = context.getApplicationContext();
      synchronized (lock) {
         if (appContext != null) return;
         appContext = app;
         app.getClass();
         int seq = 0;
         try {
            SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
            int next = prefs.getInt("launchSeq", 0) + 1;
            // commit writes synchronously. If anything fails, launchSeq stays 0.
            prefs.edit().putInt("launchSeq", next).commit();
            seq = next;
         }
         catch (Throwable t) {
            JournalLog.logThrowable("store launchSeq", t);
         }
         launchSeq = seq;
      }
      // Only the thread that set appContext reaches this line, so the banner is logged once per
      // process.
      JournalLog.log("journal: сеанс " + sessionId + " запуск №" + launchSeq + " (диск " + StringsKt.substringAfterLast(new File(getLogDir(app), "service.log").getAbsolutePath(), '/', new File(getLogDir(app), "service.log").getAbsolutePath()) + ")", "info");
      // Exits of earlier processes are logged once per process, after the banner.
      ExitReports.recentExits(app);
   }

   public static String formatLine(long time, String tag, String message) {
      String stamp;
      synchronized (lock) {
         stamp = timestampFormat.format(new Date(time));
      }
      StringBuilder sb = new StringBuilder();
      sb.append(stamp);
      sb.append(" ");
      sb.append(tag);
      sb.append(" ");
      sb.append(message);
      return sb.toString();
   }

   public static File getLogDir(Context context) {
      File dir = new File(context.getFilesDir(), "service-log");
      if (!dir.exists()) {
         dir.mkdirs();
      }
      return dir;
   }

   public static BufferedWriter openWriter(Context context) throws FileNotFoundException {
      File file = new File(getLogDir(context), "service.log");
      // Starting from the existing file's size means rotation still triggers at 256 KiB across
      // process restarts.
      journalBytes = file.exists() ? file.length() : 0;
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Charsets.UTF_8));
      journalWriter = writer;
      return writer;
   }

   public static long getShippedAtMs(Context context) {
      // -1 means not loaded yet. A missing key or a preferences failure caches 0.
      if (shippedAtMs < 0) {
         long value = 0;
         try {
            value = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).getLong("journalShippedAtMs", 0);
         }
         catch (Throwable ignored) {
         }
         shippedAtMs = value;
      }
      return shippedAtMs;
   }

   public static void readTail(File file, ArrayList out) throws IOException {
      if (!file.exists()) return;
      long size = file.length();
      if (size <= 0) return;

      // Reads at most the last 98304 bytes. For a 204800-byte file, from = 204800 − 98304 =
      // 106496.
      long from = size > 96 * 1024 ? (size - 96 * 1024) : 0;
      StringBuilder chunk = new StringBuilder();
      try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
         raf.seek(from);
         byte[] buf = new byte[(int) (size - from)];
         raf.readFully(buf);
         chunk.append(new String(buf, Charsets.UTF_8));
      }
      Iterator lines = StringsKt.lineSequence(chunk.toString()).iterator();
      boolean first = true;
      while (lines.hasNext()) {
         String line = (String) lines.next();
         // a read that starts mid-file begins with a partial line
         if (first) {
            first = false;
            if (from > 0) continue;
         }
         if (!StringsKt.isBlank(line)) {
            out.add(line);
         }
      }
      // Drops from the front until 400 remain, including any lines the caller had already put in
      // out.
      while (out.size() > 400) {
         out.remove(0);
      }
   }

   /**
    * The first value is whether a line at or before cutoffStamp was seen. The second is whether
    * the scan started at offset 0. A missing or empty file gives (false, true).
    */
   public static FlagPair readSince(File file, String cutoffStamp, long maxSeq, ArrayList out) throws IOException {
      if (!file.exists()) return new FlagPair(false, true);
      long size = file.length();
      if (size <= 0) return new FlagPair(false, true);

      long from = size > 96 * 1024 ? (size - 96 * 1024) : 0;
      boolean covered = scanLines(file, from, size, cutoffStamp, maxSeq, out);
      // If the 96 KiB window held no line old enough and did not start at 0, the partial result is
      // discarded and the last 524288 bytes are rescanned.
      if (!covered && from != 0) {
         out.clear();
         long from2 = size > 512 * 1024 ? (size - 512 * 1024) : 0;
         boolean covered2 = scanLines(file, from2, size, cutoffStamp, maxSeq, out);
         return new FlagPair(covered2, from2 == 0);
      }
      return new FlagPair(covered, true);
   }

   // Collects lines newer than cutoffStamp; returns true if a line at or before the cutoff was seen.
   public static boolean scanLines(File file, long from, long until, String cutoffStamp, long shippedAt, ArrayList out) throws IOException {
      boolean covered = false;
      try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
         raf.seek(from);
         byte[] buf = new byte[(int) (until - from)];
         raf.readFully(buf);
         Iterator lines = StringsKt.lineSequence(new String(buf, Charsets.UTF_8)).iterator();
         boolean first;
         String line;
         for (first = true; lines.hasNext(); ) {
            line = (String) lines.next();
            if (first) {
               first = false;
               if (from > 0) continue;
            }
            if (!StringsKt.isBlank(line)) {
               Regex pattern = timestampPattern;
               // Lines whose first 29 characters do not have the stamp's shape are skipped.
               String prefix = StringsKt.take(line, 29);
               if (pattern.matches(prefix)) {
                  // Lines at or before the cutoff only set covered and are never collected.
                  if (line.substring(0, 29).compareTo(cutoffStamp) <= 0) {
                     covered = true;
                  }
                  else {
                     boolean alreadyShipped = false;
                     // A negative shippedAt turns this filter off. Index 30 skips the stamp and
                     // its space.
                     if (shippedAt >= 0 && line.length() > 30) {
                        String rest = line.substring(30);
                        MatchResult m = linePattern.find(rest, 0);
                        if (m != null) {
                           if (Intrinsics.areEqual(m.getGroupValues().get(2), sessionId)) {
                              String seqStr = (String) m.getGroupValues().get(1);
                              Long seq = StringsKt.toLongOrNull(seqStr);
                              // Only lines that carry this process's sessionId and a #number above
                              // shippedAt are left out. Callers pass maxSeq as shippedAt.
                              if (seq != null && seq > shippedAt) {
                                 alreadyShipped = true;
                              }
                           }
                        }
                     }
                     if (!alreadyShipped) out.add(line);
                  }
               }
            }
         }
      }
      return covered;
   }

   public static void rotate(Context context) {
      File file = new File(getLogDir(context), "service.log");
      try {
         if (journalWriter != null) journalWriter.close();
      }
      catch (Throwable ignored) {
      }
      journalWriter = null;

      try {
         File parent = file.getParentFile();
         File bak = new File(parent, "service.log.1");
         // Only one backup is kept, and deleting the old one lets the rename succeed.
         if (bak.exists()) bak.delete();
         boolean renamed = file.renameTo(bak);
         // If the rename fails, deleting the live file still restarts the journal near zero bytes.
         if (!renamed) {
            Log.w("Corvane", "journal: ротация не переименовала файл — чистим");
            file.delete();
         }
      }
      catch (Throwable t) {
         Log.w("Corvane", "journal: ротация сорвалась: " + t.getClass().getSimpleName());
         try {
            file.delete();
         }
         catch (Throwable ignored) {
         }
      }
      journalBytes = 0;
   }
}
