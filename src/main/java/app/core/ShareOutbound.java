/*
 * Immutable pair of an outbound JSON text and a code, with value equality.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ShareOutbound {
    public final String json;
    public final String code;

    public ShareOutbound(String json, String code) {
        this.json = json;
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShareOutbound)) return false;
        ShareOutbound shareOutbound = (ShareOutbound) other;
        // Either field may be null: equality goes through Intrinsics.areEqual, and hashCode counts null as 0.
        if (!Intrinsics.areEqual(this.json, shareOutbound.json)) return false;
        return Intrinsics.areEqual(this.code, shareOutbound.code);
    }

    @Override
    public int hashCode() {
        String str = this.json;
        int hashCode = (str == null ? 0 : str.hashCode()) * 31;
        String str2 = this.code;
        return hashCode + (str2 != null ? str2.hashCode() : 0);
    }

    public String toString() {
        return "ShareOutbound(json=" + this.json + ", code=" + this.code + ")";
    }
}
