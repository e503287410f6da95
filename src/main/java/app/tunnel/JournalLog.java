/*
 * Sends one message to every log sink present: the disk journal when ServiceJournal has a context,
 * otherwise a memory buffer of at most 400 lines, then logcat and the tunnel state bus. Each line
 * carries a sequence number, a session id and the elapsed-realtime clock. Info messages can be
 * promoted by their prefix. A failed disk write drops the writer and is reported once by a
 * follow-up warning.
 */
package app.tunnel;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.util.Arrays;
import java.util.Locale;
import kotlin.text.StringsKt;

public final class JournalLog {
   // Lines kept in memory while no context is available for the disk journal.
   public static final collections.IndexedDeque recentLines = new collections.IndexedDeque();

   public static void log(String msg, String level) {
      long ts = System.currentTimeMillis();
      if (level.equals("info")) {
         // Plain info lines are promoted by their prefix.
         classify:
         {
            String[] stopCodes = TunnelUtil.FATAL_REASONS;
            // Only the first 13 stop codes and the first 5 known reasons are checked; stop codes
            // are tried first, so a message matching both becomes error.
            for (int i = 0; i < 13; i++) {
               if (msg.startsWith(stopCodes[i])) {
                  level = "error";
                  break classify;
               }
            }

            String[] knownReasons = TunnelUtil.TRANSIENT_REASONS;
            for (int i = 0; i < 5; i++) {
               if (msg.startsWith(knownReasons[i])) {
                  level = "warn";
                  break classify;
               }
            }

            level = "info";
         }
      }

      long seq = ServiceJournal.sequence.incrementAndGet();
      String session;
      if (ServiceJournal.launchSeq > 0) {
         session = ServiceJournal.sessionId + '.' + ServiceJournal.launchSeq;
      } else {
         session = ServiceJournal.sessionId;
      }

      // The sequence is zero-padded to at least four digits: 7 prints as #0007, 12345 as #12345.
      String line = String.format(Locale.US, "#%04d s=%s m=%d %s",
            Arrays.copyOf(new Object[]{Long.valueOf(seq), session, Long.valueOf(SystemClock.elapsedRealtime()), msg}, 4));
      Context context = ServiceJournal.appContext;
      if (context != null) {
         try {
            ServiceJournal.append(context, ts, level, line);
         } catch (Throwable failure) {
            Log.w("SampleTunnel", "journal: запись на диск сорвалась: " + failure.getClass().getSimpleName());
            // Keeps only the first failure's class name; the warning near the end of this call
            // reports it.
            if (ServiceJournal.lastTag == null) {
               ServiceJournal.lastTag = failure.getClass().getSimpleName();
            }

            try {
               BufferedWriter writer = ServiceJournal.journalWriter;
               if (writer != null) {
                  writer.close();
               }
            } catch (Throwable ignored) {
            }

            // Cleared even if close failed, so no later write reuses the broken writer.
            ServiceJournal.journalWriter = null;
         }
      }

      if (ServiceJournal.appContext == null) {
         synchronized (recentLines) {
            recentLines.addLast(ServiceJournal.formatLine(ts, level, line));

            // Oldest lines are dropped first while recentLines.count is above 400.
            while (recentLines.count > 400) {
               recentLines.removeFirst();
            }
         }
      }

      if (level.equals("error")) {
         Log.e("SampleTunnel", line);
      } else {
         Log.i("SampleTunnel", line);
      }

      String failedTag = null;
      String lastTag = ServiceJournal.lastTag;
      if (lastTag != null) {
         // Cleared before the recursive log call so that call does not report the same failure
         // again.
         ServiceJournal.lastTag = null;
         failedTag = lastTag;
      }

      if (failedTag != null) {
         log("journal: запись на диск сорвалась (" + failedTag + ") — дальше только память", "warn");
      }

      app.events.EventQueue bus = TunnelStateHolder.bus;
      bus.dispatcher.invoke(new CoreLogTask(bus, line, ts, level));
   }

   public static void logThrowable(String prefix, Throwable t) {
      String simpleName = t.getClass().getSimpleName();
      String message = t.getMessage();
      log(StringsKt.trim(prefix + ": " + simpleName + " " + (message == null ? "" : message)).toString(), "warn");
   }
}
