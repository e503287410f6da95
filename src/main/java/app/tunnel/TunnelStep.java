/*
 * Steps a TunnelStatus carries; NONE is the short constructor's default.
 */
package app.tunnel;

public enum TunnelStep {
   NONE,
   CONSENT,
   TUN_UP,
   CORE_UP,
   VERIFYING;
}
