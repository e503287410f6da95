/*
 * Stand-in for androidx.work.Configuration: the content-URI-trigger worker limit (androidx's
 * default 8).
 */
package work;

public final class WorkSettings {
    public int contentUriTriggerWorkersLimit = 8;
}
