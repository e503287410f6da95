/*
 * Creates threads named after the kind given at construction and marks each one daemon, so pools
 * built on this factory do not keep the process alive. Every kind above 3 shares the last name.
 */
package app.reachability;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public DaemonThreadFactory(int i) {
        this.kind = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "talrovo-reach");
                // setDaemon must be called before the thread starts. The factory only creates the
                // thread, and the executor starts it afterwards.
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "talrovo-reach-t");
                thread2.setDaemon(true);
                return thread2;
            case 2:
                Thread thread3 = new Thread(runnable, "talrovo-update-q");
                thread3.setDaemon(true);
                return thread3;
            case 3:
                Thread thread4 = new Thread(runnable, "talrovo-probe");
                thread4.setDaemon(true);
                return thread4;
            default:
                Thread thread5 = new Thread(runnable, "talrovo-apps");
                thread5.setDaemon(true);
                return thread5;
        }
    }
}
