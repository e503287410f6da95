/*
 * Probe outcome: OPEN connected, SHUT refused or timed out, UNKNOWN undetermined.
 */
package app.tunnel;

public enum ReachState {
   OPEN,
   SHUT,
   UNKNOWN;
}
