/*
 * Immutable record of a node switch in progress: the node being left, the switch reason, an
 * optional cause and the elapsedRealtime at which it began. StartTask creates or rebuilds it, and
 * equality and hashing cover all four fields.
 */
package app.tunnel;

import app.display.Format;
import kotlin.jvm.internal.Intrinsics;

public final class PendingSwitch {
    public final TunnelNode from;
    public final String reason;
    public final String cause;
    public final long sinceMs;

    public PendingSwitch(TunnelNode tunnelNode, String reason, String cause, long sinceMs) {
        // A null node throws here; the string fields are not checked.
        tunnelNode.getClass();
        this.from = tunnelNode;
        this.reason = reason;
        this.cause = cause;
        this.sinceMs = sinceMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingSwitch)) {
            return false;
        }
        PendingSwitch pendingSwitch = (PendingSwitch) other;
        return Intrinsics.areEqual(this.from, pendingSwitch.from) && this.reason.equals(pendingSwitch.reason) && this.cause.equals(pendingSwitch.cause) && this.sinceMs == pendingSwitch.sinceMs;
    }

    public final int hashCode() {
        // The hash chains the fields with multiplier 31 in declaration order, over the same fields
        // equals compares.
        int fromHash = this.from.hashCode() * 31;
        int reasonHash = Format.combine(this.reason, fromHash, 31);
        return Long.hashCode(this.sinceMs) + Format.combine(this.cause, reasonHash, 31);
    }

    public final String toString() {
        TunnelNode node = this.from;
        String reason = this.reason;
        String cause = this.cause;
        long sinceMs = this.sinceMs;
        StringBuilder builder = new StringBuilder();
        builder.append("PendingSwitch(from=");
        // The node is printed through its own toString.
        builder.append(node);
        builder.append(", reason=");
        builder.append(reason);
        builder.append(", cause=");
        builder.append(cause);
        builder.append(", sinceMs=");
        builder.append(sinceMs);
        builder.append(")");
        return builder.toString();
    }
}
