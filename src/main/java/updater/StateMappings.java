/*
 * Maps a work state's ordinal (ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED) to the
 * case numbers UpdateManager switches on: 1 running, 2 and 3 waiting, 4 failed, 5 and 6 finished.
 */
package updater;

public final class StateMappings {
    public static final int[] byOrdinal = {2, 1, 5, 4, 3, 6};
}
