/*
 * Bundles a status snapshot of the service, core and tun flags with the core version and a detail
 * string, and turns it into a map keyed by those field names.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.util.Map;

import t1.b_2;
import u1.u_2;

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
     * Builds a new map on each call from five b_2 pairs, with the boolean flags boxed as Boolean.
     */
    @NonNull public Map<String, Object> toMap() {
        return u_2.p(new b_2[]{
            new b_2("service", service),
            new b_2("core", core),
            new b_2("tun", tun),
            new b_2("coreVersion", coreVersion),
            new b_2("detail", detail)
        });
    }
}
