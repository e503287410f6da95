/*
 * Collects reachability results for a fixed set of targets and an optional control target, lets a
 * caller wait for them, and renders a one-line summary. Results sit in two concurrent maps that
 * are filled elsewhere. awaitOpen reads them while holding lock and waiting on it, so code that
 * records a result must notify on lock to wake a waiter before its timeout. All waits share one
 * deadline set at construction.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import app.display.Format;
import kotlin.NoWhenBranchMatchedException;

public final class ReachTracker {
   public final Set targets;
   public final Target target;
   public final long startNanos;
   public final long deadlineNanos;
   public final ConcurrentHashMap states;
   public final ConcurrentHashMap latencies;
   public final Object lock;
   public volatile Boolean verdict;

   public ReachTracker(Set targets, Target target) {
      this.targets = targets;
      this.target = target;
      this.startNanos = System.nanoTime();
      // 2.5 s in nanoseconds; every awaitOpen call on this tracker stops at the same instant.
      this.deadlineNanos = this.startNanos + 2500000000L;
      this.states = new ConcurrentHashMap();
      this.latencies = new ConcurrentHashMap();
      this.lock = new Object();
   }

   // Waits until the wanted target is open or every target has a result, but no longer than the deadline.
   public final void awaitOpen(Target wanted) {
      try {
         synchronized (this.lock) {
            outer:
            while (wanted == null || this.states.get(wanted) != ReachState.OPEN) {
               LinkedHashSet pending = (LinkedHashSet) SetsKt.plus(this.targets, this.target != null ? CollectionsKt.listOf(this.target) : CollectionsKt.emptyList());
               if (pending.isEmpty()) {
                  return;
               }

               // Waits as soon as one candidate lacks a state; if every candidate already has one,
               // the final return ends the wait.
               for (Object item : pending) {
                  Target candidate = (Target) item;
                  if (!this.states.containsKey(candidate)) {
                     long remaining = this.deadlineNanos - System.nanoTime();
                     if (remaining <= 0L) {
                        return;
                     }

                     // Example: 1,234,567,890 ns left gives wait(1234, 567890); the nanosecond
                     // part stays within 0..999,999 as Object.wait requires.
                     long millis = remaining / 1000000L;
                     int nanos = (int) (remaining % 1000000L);
                     this.lock.wait(millis, nanos);
                     // After a notify, a timeout or a spurious wakeup, everything is checked
                     // again.
                     continue outer;
                  }
               }

               return;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows unchanged, including InterruptedException from wait.
         throw sneakyThrow(thrown);
      }
   }

   public final String describe(TargetLabeler labeler) {
      ArrayList answering = new ArrayList();
      ArrayList silent = new ArrayList();
      Iterator iterator = this.targets.iterator();
      int pending = 0;
      int unknown = 0;

      while (iterator.hasNext()) {
         Target current = (Target) iterator.next();
         String label = CollectionsKt.joinToString((Iterable) labeler.labels(current), "/", "", "", -1, "...", null);
         ReachState state = (ReachState) this.states.get(current);
         // A target without a result counts as pending and joins neither list.
         if (state == null) {
            pending++;
            continue;
         }

         switch (state) {
            case OPEN: {
               Long latency = (Long) this.latencies.get(current);
               answering.add(label + " " + (latency != null ? latency.longValue() : 0L) + "мс");
               break;
            }
            case SHUT:
               silent.add(label);
               break;
            case UNKNOWN:
               unknown++;
               break;
            default:
               throw new NoWhenBranchMatchedException();
         }
      }

      // Measured from construction, so it can exceed the 2500 ms deadline when describe runs late.
      long elapsedMs = (System.nanoTime() - this.startNanos) / 1000000L;
      ReachState controlState;
      if (this.target != null) {
         controlState = (ReachState) this.states.get(this.target);
      } else {
         controlState = null;
      }

      String control;
      if (controlState == null) {
         if (this.target == null) {
            control = "";
         } else {
            control = " · контроль ещё проверяется";
         }
      } else {
         switch (controlState) {
            case OPEN:
               control = " · контроль отвечает";
               break;
            case SHUT:
               control = " · контроль молчит";
               break;
            case UNKNOWN:
               control = " · контроль не знаем";
               break;
            default:
               throw new NoWhenBranchMatchedException();
         }
      }

      int total = this.targets.size();
      int answeringCount = answering.size();
      String answeringList;
      if (answering.isEmpty()) {
         answeringList = "";
      } else {
         answeringList = " (" + CollectionsKt.joinToString(answering, ", ", "", "", -1, "...", null) + ")";
      }

      int silentCount = silent.size();
      String silentList;
      if (silent.isEmpty()) {
         silentList = "";
      } else {
         silentList = " (" + CollectionsKt.joinToString(silent, ", ", "", "", -1, "...", null) + ")";
      }

      // Example: three targets, one open at 120 ms, one shut and one without a result give total
      // 3, one answering entry with its label and 120, one silent entry with its label, and a
      // pending count of 1.
      return "reach: адресов " + total + " за " + elapsedMs
            + "мс · отвечают " + answeringCount + answeringList
            + " · молчат " + silentCount + silentList
            + (unknown > 0 ? Format.prefixed(unknown, " · не знаем ") : "")
            + (pending > 0 ? Format.prefixed(pending, " · ещё проверяются ") : "")
            + control;
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
