/*
 * Result with nothing to carry, shared through the single INSTANCE.
 */
package app.core;

import app.bridge.BridgeResult;

public final class NoopResult extends BridgeResult {
    public static final NoopResult INSTANCE = new NoopResult();
}
