/*
 * Stand-in for profileinstaller's direct Executor (minified d.a_2): runs each task at once on the
 * calling thread. The int is the merged-lambda kind; only 1 is used.
 */
package d;

import java.util.concurrent.Executor;

public final class a_2 implements Executor {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
