/*
 * Adapter settings derived from a TunnelConfig by toSettings: the IPv4 address, prefix and DNS the
 * Builder gets, whether IPv6 is on, and the names of the settings that were replaced by defaults
 * because they held an IPv6 value.
 */
package app.tunnel;

import java.util.List;

public final class TunSettings {
    public final boolean ipv6Enabled;
    public final String ipv4Address;
    public final int ipv4Prefix;
    public final String dns;
    /** Имена настроек ("ipv4", "dns"), где стоял IPv6-адрес и подставлено умолчание. */
    public final List ipv6Addresses;

    public TunSettings(boolean ipv6Enabled, String ipv4Address, int ipv4Prefix, String dns, List ipv6Addresses) {
        this.ipv6Enabled = ipv6Enabled;
        this.ipv4Address = ipv4Address;
        this.ipv4Prefix = ipv4Prefix;
        this.dns = dns;
        this.ipv6Addresses = ipv6Addresses;
    }
}
