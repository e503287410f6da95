/*
 * Stand-in for androidx.work's WorkManagerTaskExecutor (the type of l0.p_2.d): d is the serial
 * background executor. r() (executeOnTaskThread) runs the task at once on the calling thread, so
 * a cancel has finished (and the cancelled worker has stopped) when r() returns.
 */
package l0;

public final class TaskExecutor {
    public final u0.p_2 d = new u0.p_2();

    public void r(Runnable task) {
        task.run();
    }
}
