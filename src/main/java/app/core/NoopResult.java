/*
 * Result with nothing to carry, shared through the single INSTANCE.
 */
package app.core;

import app.bridge2.PlatformChannelHelpers;

public final class NoopResult extends PlatformChannelHelpers {
    public static final NoopResult INSTANCE = new NoopResult();
}
