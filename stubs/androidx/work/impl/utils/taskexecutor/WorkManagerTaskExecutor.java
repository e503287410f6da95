/*
 * Stand-in for androidx.work's WorkManagerTaskExecutor (WorkManagerImpl.workTaskExecutor):
 * serialTaskExecutor is the serial background executor. executeOnTaskThread runs the task at once
 * on the calling thread, so a cancel has finished (and the cancelled worker has stopped) when it
 * returns.
 */
package androidx.work.impl.utils.taskexecutor;

import androidx.work.impl.utils.SerialExecutorImpl;

public final class WorkManagerTaskExecutor {
    public final SerialExecutorImpl serialTaskExecutor = new SerialExecutorImpl();

    public void executeOnTaskThread(Runnable task) {
        task.run();
    }
}
