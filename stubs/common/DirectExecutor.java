/*
 * Stand-in for profileinstaller's direct Executor: runs each task at once on the calling thread.
 * The int is the merged-lambda kind; only 1 is used.
 */
package common;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public final int kind;

    public DirectExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
