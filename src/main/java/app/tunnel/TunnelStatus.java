/*
 * Immutable value describing a tunnel's connection state, compared field by field across all
 * fourteen fields. The full constructor requires a non-null step, code, message and engine. The
 * four-argument constructor fills the rest with empty strings, zeros, retryInMs -1 and step NONE,
 * and DISCONNECTED is built through it.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelStatus {

    /**
     * 16382 has bits 4 and 8 set, so the null code and message become empty strings and pass the
     * full constructor's checks.
     */
    public static final TunnelStatus DISCONNECTED = new TunnelStatus(ConnState.DISCONNECTED, null, null, 16382);

    public final ConnState stage;
    public final TunnelStep step;
    public final String code;
    public final String message;
    public final String nodeTag;
    public final String nodeVariant;
    public final String nodeLap;
    public final int attempt;
    public final long sinceMs;
    public final long retryInMs;
    public final boolean stormStopped;
    public final String engine;
    public final String nodeNet;
    public final int nodeTry;

    public TunnelStatus(ConnState stage, TunnelStep step, String code, String message, String nodeTag, String nodeVariant, String nodeLap, int attempt, long sinceMs, long retryInMs, boolean stormStopped, String engine, String nodeNet, int nodeTry) {
        // Each getClass call throws NullPointerException on null, so these four fields are never
        // null in a built object. stage and the node fields are not checked.
        step.getClass();
        code.getClass();
        message.getClass();
        engine.getClass();
        this.stage = stage;
        this.step = step;
        this.code = code;
        this.message = message;
        this.nodeTag = nodeTag;
        this.nodeVariant = nodeVariant;
        this.nodeLap = nodeLap;
        this.attempt = attempt;
        this.sinceMs = sinceMs;
        this.retryInMs = retryInMs;
        this.stormStopped = stormStopped;
        this.engine = engine;
        this.nodeNet = nodeNet;
        this.nodeTry = nodeTry;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelStatus)) return false;
        TunnelStatus o = (TunnelStatus) other;
        if (this.stage != o.stage) return false;
        if (this.step != o.step) return false;
        if (!Intrinsics.areEqual(this.code, o.code)) return false;
        if (!Intrinsics.areEqual(this.message, o.message)) return false;
        if (!Intrinsics.areEqual(this.nodeTag, o.nodeTag)) return false;
        if (!Intrinsics.areEqual(this.nodeVariant, o.nodeVariant)) return false;
        if (!Intrinsics.areEqual(this.nodeLap, o.nodeLap)) return false;
        if (this.attempt != o.attempt) return false;
        if (this.sinceMs != o.sinceMs) return false;
        if (this.retryInMs != o.retryInMs) return false;
        if (this.stormStopped != o.stormStopped) return false;
        if (!Intrinsics.areEqual(this.engine, o.engine)) return false;
        if (!Intrinsics.areEqual(this.nodeNet, o.nodeNet)) return false;
        if (this.nodeTry != o.nodeTry) return false;
        return true;
    }

    /**
     * Folds fields in the same order equals compares them, multiplying by 31 each step, so equal
     * statuses hash alike.
     */
    public int hashCode() {
        int h = this.stage.hashCode();
        h = h * 31 + this.step.hashCode();
        h = h * 31 + this.code.hashCode();
        h = h * 31 + this.message.hashCode();
        h = h * 31 + (this.nodeTag == null ? 0 : this.nodeTag.hashCode());
        h = h * 31 + (this.nodeVariant == null ? 0 : this.nodeVariant.hashCode());
        h = h * 31 + (this.nodeLap == null ? 0 : this.nodeLap.hashCode());
        h = h * 31 + Integer.hashCode(this.attempt);
        h = h * 31 + Long.hashCode(this.sinceMs);
        h = h * 31 + Long.hashCode(this.retryInMs);
        h = h * 31 + Boolean.hashCode(this.stormStopped);
        h = h * 31 + this.engine.hashCode();
        h = h * 31 + (this.nodeNet == null ? 0 : this.nodeNet.hashCode());
        h = h * 31 + Integer.hashCode(this.nodeTry);
        return h;
    }

    public String toString() {
        return "TunnelStatus(stage=" + this.stage + ", step=" + this.step + ", code=" + this.code + ", message=" + this.message + ", nodeTag=" + this.nodeTag + ", nodeVariant=" + this.nodeVariant + ", nodeLap=" + this.nodeLap + ", attempt=" + this.attempt + ", sinceMs=" + this.sinceMs + ", retryInMs=" + this.retryInMs + ", stormStopped=" + this.stormStopped + ", engine=" + this.engine + ", nodeNet=" + this.nodeNet + ", nodeTry=" + this.nodeTry + ")";
    }

    // Bits 4 and 8 of defaults replace code and message with empty strings.
    public TunnelStatus(ConnState stage, String code, String message, int defaults) {
        // Example: defaults 4 with a null code and message "x" gives code "" and message "x". With
        // both bits clear, a null code or message throws in the full constructor.
        this(stage, TunnelStep.NONE, (defaults & 4) != 0 ? "" : code, (defaults & 8) != 0 ? "" : message, "", "", "", 0, 0, -1, false, "", "", 0);
    }
}
