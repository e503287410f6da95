/*
 * Outcome of starting the tun bridge: FailedResult with a code and message, or NoopResult.
 */
package app.bridge;

public abstract class BridgeResult {
}
