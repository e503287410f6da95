/*
 * Holds the parsed status, headers and body flag of the HTTP reply that ConnectivityProbe checks.
 * It is produced by TunnelUtil.parseHttpResponse and compared by value.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;

public final class ProbeResponse {
    /**
     * ConnectivityProbe looks up x-via-tunnel by that exact lower-case key. Map lookups are
     * case-sensitive, so the key casing the parser stores decides whether it matches.
     */
    public final int status; public final LinkedHashMap<String, String> headers;
    // whether the response came without a body
    public final boolean emptyBody;

    public ProbeResponse(int status, @NonNull LinkedHashMap<String, String> headers, boolean emptyBody) {
        this.status = status;
        this.headers = headers;
        this.emptyBody = emptyBody;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeResponse)) return false;
        ProbeResponse other = (ProbeResponse) o;
        // Headers are compared as maps, so the same entries in a different insertion order still
        // count as equal.
        return status == other.status && headers.equals(other.headers) && emptyBody == other.emptyBody;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(status) * 31;
        result = (headers.hashCode() + result) * 31;
        return Boolean.hashCode(emptyBody) + result;
    }

    @Override
    public String toString() {
        return "Response(status=" + status + ", headers=" + headers + ", emptyBody=" + emptyBody + ")";
    }
}
