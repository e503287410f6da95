/*
 * Immutable bundle of everything a tunnel start needs (tun descriptor, core config JSON, node tag,
 * MTU, addresses, DNS, debug-log flag and context), compared and hashed as a value.
 */
package app.tunnel;

import android.content.Context;

import app.display.Format;
import kotlin.jvm.internal.Intrinsics;

/** Параметры старта туннеля; равенство и хэш — по всем полям. */
public final class TunnelStartRequest {
    public final int tunFd;
    public final String coreConfigJson;
    public final String nodeTag;
    public final int mtu;
    public final String ipv4;
    public final String ipv6;
    public final String dns;
    /** Подробный лог ядра. */
    public final boolean coreDebugLog;
    public final Context context;

    public TunnelStartRequest(int tunFd, String coreConfigJson, String nodeTag, int mtu, String ipv4, String ipv6, String dns, boolean coreDebugLog, Context context) {
        this.tunFd = tunFd;
        this.coreConfigJson = coreConfigJson;
        this.nodeTag = nodeTag;
        this.mtu = mtu;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.dns = dns;
        this.coreDebugLog = coreDebugLog;
        this.context = context;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelStartRequest)) return false;
        TunnelStartRequest that = (TunnelStartRequest) other;
        if (tunFd != that.tunFd) return false;
        if (!Intrinsics.areEqual(coreConfigJson, that.coreConfigJson)) return false;
        if (!Intrinsics.areEqual(nodeTag, that.nodeTag)) return false;
        if (mtu != that.mtu) return false;
        if (!Intrinsics.areEqual(ipv4, that.ipv4)) return false;
        if (!Intrinsics.areEqual(ipv6, that.ipv6)) return false;
        if (!Intrinsics.areEqual(dns, that.dns)) return false;
        if (coreDebugLog != that.coreDebugLog) return false;
        // The string fields are compared in a null-tolerant way, but context is dereferenced, so
        // equals and hashCode need a non-null context.
        if (!context.equals(that.context)) return false;
        return true;
    }

    public int hashCode() {
        // Each field is folded in declaration order with factor 31. A null ipv6 contributes 0, and
        // the context hash is added last without a further multiply.
        int hash = Integer.hashCode(tunFd) * 31;
        hash = Format.combine(coreConfigJson, hash, 31);
        hash = Format.combine(nodeTag, hash, 31);
        hash = (Integer.hashCode(mtu) + hash) * 31;
        hash = Format.combine(ipv4, hash, 31);
        hash = (hash + (ipv6 == null ? 0 : ipv6.hashCode())) * 31;
        hash = Format.combine(dns, hash, 31);
        hash = (Boolean.hashCode(coreDebugLog) + hash) * 31;
        return context.hashCode() + hash;
    }
    /**
     * Prints every field, including the whole coreConfigJson.
     */
    public String toString() { return "TunnelStartRequest(tunFd=" + tunFd + ", coreConfigJson=" + coreConfigJson + ", nodeTag=" + nodeTag + ", mtu=" + mtu + ", ipv4=" + ipv4 + ", ipv6=" + ipv6 + ", dns=" + dns + ", coreDebugLog=" + coreDebugLog + ", context=" + context + ")"; }
}
