/*
 * Whether startUpdate leaves the queued download alone or enqueues a new one in its place.
 */
package updater;

public enum UpdatePolicy {
    KEEP,
    REPLACE
}
