/*
 * Stand-in for androidx.work.Configuration: the content-URI-trigger worker limit (androidx's
 * default 8).
 */
package androidx.work;

public final class Configuration {
    public int contentUriTriggerWorkersLimit = 8;
}
