/*
 * Bundles a status snapshot of the service, core and tun flags with the core version and a detail
 * string, and turns it into a map keyed by those field names.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class StatusReport {
    public final boolean service;
    public final boolean core;
    public final boolean tun;
    public final String coreVersion;
    public final String detail;

    public StatusReport(boolean service, boolean core, boolean tun,
                 @NonNull String coreVersion, @NonNull String detail) {
        this.service = service;
        this.core = core;
        this.tun = tun;
        this.coreVersion = coreVersion;
        this.detail = detail;
    }

    /**
     * Builds a new map on each call from five Pair pairs, with the boolean flags boxed as Boolean.
     */
    @NonNull public Map<String, Object> toMap() {
        return MapsKt.mapOf(new Pair[]{
            new Pair("service", service),
            new Pair("core", core),
            new Pair("tun", tun),
            new Pair("coreVersion", coreVersion),
            new Pair("detail", detail)
        });
    }
}
