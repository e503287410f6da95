/*
 * Runs one of several startup steps chosen by op, and each step builds the next as a new task on
 * the same Context. Op 1 posts op 2 to the main looper, op 2 hands op 3 to a new single-thread
 * executor, and op 3 makes the ProfileInstaller.s call away from the main looper thread. Op 0 stands apart from
 * this chain and only refreshes VpnController.lastCaps.
 */
package app.tunnel;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.profileinstaller.ProfileInstallerInitializer;

import common.DirectExecutor;
import androidx.profileinstaller.ProfileInstaller;

import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runnable whose work is picked by op; ops 1 to 3 chain a delayed, backgrounded call to androidx.profileinstaller.ProfileInstaller.s.
public final class ProbeStartupTask implements Runnable {
    // op 0: refreshes VpnController.lastCaps. op 1: posts op 2 on the main looper after a random delay.
    // op 2: runs op 3 on a one-thread executor. Any other op: calls androidx.profileinstaller.ProfileInstaller.s.
    public final int op; public final Context context;
    /**
     * Any op other than 0, 1 or 2 reaches the default branch, so op 3 is simply the last link of
     * the chain.
     */
    public ProbeStartupTask(@NonNull Context context, int op) { this.op = op; this.context = context; }
    // starts at op 1
    public ProbeStartupTask(@NonNull ProfileInstallerInitializer aggregator, @NonNull Context context) {
        this.op = 1; this.context = context; }

    @Override
    public void run() {
        switch (op) {
            case 0: {
                Context ctx = this.context;
                VpnController.lastCaps = VpnController.probeCapabilities(ctx);
                break;
            }
            case 1: {
                Context ctx = this.context;
                // From API 28 the handler comes from ProfileInstallerInitializer.Handler28Impl.a on the main looper, and earlier
                // releases get a plain main-looper Handler.
                Handler main = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper())
                    : new Handler(Looper.getMainLooper());
                // delay of 5000 to 5999 ms
                int delay = new Random().nextInt(Math.max(1000, 1));
                main.postDelayed(new ProbeStartupTask(ctx, 2), delay + 5000);
                break;
            }
            case 2: {
                Context ctx = this.context;
                // one-thread executor that keeps no idle thread
                Executor exec = new ThreadPoolExecutor(
                    0, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
                // A new executor is built on every op 2 run, so op 3 never runs on the main looper
                // thread that delivered op 2.
                exec.execute(new ProbeStartupTask(ctx, 3));
                break;
            }
            default: {
                Context ctx = this.context;
                ProfileInstaller.writeProfile(ctx, new DirectExecutor(1), ProfileInstaller.EMPTY_DIAGNOSTICS, false);
                break;
            }
        }
    }
}
