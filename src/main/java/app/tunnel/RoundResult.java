/*
 * Immutable value holding one round's outcome plus the code and phase of the primary and fallback
 * attempts, with value equality over all five fields.
 */
package app.tunnel;

import app.display.Format;
import kotlin.jvm.internal.Intrinsics;

/** Результат раунда: исход, код и фаза основной попытки и запасной. */
public final class RoundResult {
    public final ProbeOutcome outcome;
    public final String primaryCode;
    public final String primaryPhase;
    public final String fallbackCode;
    public final String fallbackPhase;
    public RoundResult(ProbeOutcome outcome, String primaryCode, String primaryPhase, String fallbackCode, String fallbackPhase) {
        this.outcome = outcome;
        this.primaryCode = primaryCode;
        this.primaryPhase = primaryPhase;
        this.fallbackCode = fallbackCode;
        this.fallbackPhase = fallbackPhase;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RoundResult)) return false;
        RoundResult that = (RoundResult) other;
        // fallbackCode is the only field compared in a null-tolerant way. outcome, primaryCode,
        // primaryPhase and fallbackPhase are dereferenced, so equals and hashCode need them
        // non-null.
        if (!outcome.equals(that.outcome)) return false;
        if (!primaryCode.equals(that.primaryCode)) return false;
        if (!primaryPhase.equals(that.primaryPhase)) return false;
        if (!Intrinsics.areEqual(fallbackCode, that.fallbackCode)) return false;
        if (!fallbackPhase.equals(that.fallbackPhase)) return false;
        return true;
    }

    public int hashCode() {
        // Fields are folded in declaration order with factor 31 through Format.combine, and
        // fallbackPhase's hash is added last, so equal results hash equally.
        int result = outcome.hashCode() * 31;
        result = Format.combine(primaryCode, result, 31);
        result = Format.combine(primaryPhase, result, 31);
        result = Format.combine(fallbackCode, result, 31);
        return fallbackPhase.hashCode() + result;
    }
    public String toString() { return "RoundResult(outcome=" + outcome + ", primaryCode=" + primaryCode + ", primaryPhase=" + primaryPhase + ", fallbackCode=" + fallbackCode + ", fallbackPhase=" + fallbackPhase + ")"; }
}
