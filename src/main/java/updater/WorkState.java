/*
 * The download work's state as startUpdate judges it: no work, queued or blocked, running, or done
 * (succeeded, failed or cancelled).
 */
package updater;

public enum WorkState {
    NONE,
    WAITING,
    RUNNING,
    FINISHED
}
