/*
 * Immutable tunnel settings: the node list, interface addresses and prefixes, DNS, per-app allow
 * and disallow lists, UI texts with built-in fallbacks, a one-shot switch id and a locale.
 * StartTask strips the switch id with copyWithoutSwitch and saves the toJson output to shared
 * preferences. toSettings derives the interface values that are applied, putting defaults in place
 * of unusable ones. equals and hashCode cover every field, while toString gives only counts and
 * flags.
 */
package app.tunnel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppInfo;
import app.display.Format;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelConfig {
    /**
     * Fallback UI strings keyed by name; text() reads them as a Map when texts lacks a key.
     */
    public static final Object DEFAULT_TEXTS = MapsKt.mapOf(new Pair("title", AppInfo.NAME), new Pair("connecting", "Подключаемся…"), new Pair("connected", "Подключено"), new Pair("reconnecting", "Соединение потеряно, восстанавливаем…"), new Pair("stopped", "Отключено"), new Pair("error", "Не подключено"), new Pair("disconnect", "Отключить"), new Pair("revoked", "VPN перехвачен другим приложением"), new Pair("storm", "Не удалось восстановить соединение"));
    public final List<TunnelNode> nodes;
    public final int mtu;
    public final String ipv4;
    public final int ipv4Prefix;
    public final boolean ipv6Enabled;
    public final String ipv6;
    public final int ipv6Prefix;
    public final String dns;
    public final String sessionName;
    public final boolean coreDebugLog;
    public final List<String> allowedApps;
    public final List<String> disallowedApps;
    /**
     * Overrides for DEFAULT_TEXTS; keys missing here fall back to the defaults.
     */
    public final Map<String, String> texts;
    /**
     * Empty means no switch is requested; StartTask clears it before the config is stored.
     */
    public final String switchId;
    public final String locale;

    public TunnelConfig(List<TunnelNode> nodes, int mtu, String ipv4, int ipv4Prefix, boolean ipv6Enabled, String ipv6, int ipv6Prefix, String dns, String sessionName, boolean coreDebugLog, List<String> allowedApps, List<String> disallowedApps, Map<String, String> texts, String switchId, String locale) {
        // These getClass() calls throw NullPointerException on a null string; nodes, the app lists
        // and texts are not checked here.
        ipv4.getClass();
        ipv6.getClass();
        dns.getClass();
        sessionName.getClass();
        switchId.getClass();
        locale.getClass();
        this.nodes = nodes;
        this.mtu = mtu;
        this.ipv4 = ipv4;
        this.ipv4Prefix = ipv4Prefix;
        this.ipv6Enabled = ipv6Enabled;
        this.ipv6 = ipv6;
        this.ipv6Prefix = ipv6Prefix;
        this.dns = dns;
        this.sessionName = sessionName;
        this.coreDebugLog = coreDebugLog;
        this.allowedApps = allowedApps;
        this.disallowedApps = disallowedApps;
        this.texts = texts;
        this.switchId = switchId;
        this.locale = locale;
    }

    public TunnelConfig() {
        this(CollectionsKt.emptyList(), 1500, "172.19.0.1", 30, false, "fdfe:dcba:9876::1", 126, "172.19.0.2", AppInfo.NAME, false, CollectionsKt.emptyList(), CollectionsKt.emptyList(), MapsKt.emptyMap(), "", "");
    }

    // Same config with the switch marker cleared.
    public static TunnelConfig copyWithoutSwitch(TunnelConfig source) {
        // Every field except switchId is carried over by reference, so the lists and maps are
        // shared with the source.
        return new TunnelConfig(source.nodes, source.mtu, source.ipv4, source.ipv4Prefix, source.ipv6Enabled, source.ipv6, source.ipv6Prefix, source.dns, source.sessionName, source.coreDebugLog, source.allowedApps, source.disallowedApps, source.texts, "", source.locale);
    }

    // IPv6 values in the IPv4 address or (without IPv6) DNS slot are replaced by defaults.
    public final TunSettings toSettings() {
        new TunnelConfig();
        String ipv4 = this.ipv4;
        boolean ipv4IsV6 = StringsKt.indexOf(ipv4, ':', 0, false) >= 0;
        String dns = this.dns;
        // DNS is replaced only while IPv6 is disabled; with IPv6 on, an IPv6 DNS address passes
        // through unchanged.
        boolean dnsIsV6 = !this.ipv6Enabled && StringsKt.indexOf(dns, ':', 0, false) >= 0;
        String address = ipv4IsV6 ? "172.19.0.1" : ipv4;
        int prefix = ipv4IsV6 ? 30 : this.ipv4Prefix;
        String dnsAddress = dnsIsV6 ? "172.19.0.2" : dns;
        // The names of the substituted settings are handed to TunSettings along with the values.
        ListBuilder replaced = new ListBuilder(10);
        if (ipv4IsV6) {
            replaced.add("ipv4");
        }
        if (dnsIsV6) {
            replaced.add("dns");
        }
        return new TunSettings(this.ipv6Enabled, address, prefix, dnsAddress, CollectionsKt.build(replaced));
    }

    public final boolean allNodesHaveCore() {
        List<TunnelNode> list = this.nodes;
        // An empty node list counts as not ready, and a single node with an empty coreConfigJson
        // makes the whole check false.
        if (list.isEmpty()) {
            return false;
        }
        Iterator<TunnelNode> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().coreConfigJson.length() <= 0) {
                return false;
            }
        }
        return true;
    }

    public final String text(String key) {
        // A custom text wins even when it is empty; a key known to neither map gives an empty
        // string.
        String custom = texts.get(key);
        if (custom != null) {
            return custom;
        }
        String fallback = (String) ((Map) DEFAULT_TEXTS).get(key);
        return fallback == null ? "" : fallback;
    }

    public final JSONObject toJson() throws JSONException {
        JSONArray nodeArray = new JSONArray();
        Iterator<TunnelNode> it = this.nodes.iterator();
        while (it.hasNext()) {
            TunnelNode next = it.next();
            // Each node writes only tag, variant, lap, net and coreConfig.
            JSONObject node = new JSONObject().put("tag", next.tag).put("variant", next.variant).put("lap", next.lap).put("net", next.net).put("coreConfig", next.coreConfigJson);
            nodeArray.put(node);
        }
        JSONObject textsObject = new JSONObject();
        Iterator<Map.Entry<String, String>> it2 = this.texts.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> next2 = it2.next();
            textsObject.put(next2.getKey(), next2.getValue());
        }
        // These key names form the stored format. ipv6Enabled is written as "ipv6Lever", switchId
        // as "switch" and locale as "loc", so renaming a key changes what saved configs contain.
        JSONObject json = new JSONObject().put("nodes", nodeArray).put("mtu", this.mtu).put("ipv4", this.ipv4).put("ipv4Prefix", this.ipv4Prefix).put("ipv6Lever", this.ipv6Enabled).put("ipv6", this.ipv6).put("ipv6Prefix", this.ipv6Prefix).put("dns", this.dns).put("sessionName", this.sessionName).put("coreDebugLog", this.coreDebugLog).put("allowedApps", new JSONArray(this.allowedApps)).put("disallowedApps", new JSONArray(this.disallowedApps)).put("texts", textsObject).put("switch", this.switchId).put("loc", this.locale);
        return json;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelConfig)) {
            return false;
        }
        TunnelConfig tunnelConfig = (TunnelConfig) other;
        // All fifteen fields take part, in declaration order.
        return Intrinsics.areEqual(this.nodes, tunnelConfig.nodes) && this.mtu == tunnelConfig.mtu && Intrinsics.areEqual(this.ipv4, tunnelConfig.ipv4) && this.ipv4Prefix == tunnelConfig.ipv4Prefix && this.ipv6Enabled == tunnelConfig.ipv6Enabled && Intrinsics.areEqual(this.ipv6, tunnelConfig.ipv6) && this.ipv6Prefix == tunnelConfig.ipv6Prefix && Intrinsics.areEqual(this.dns, tunnelConfig.dns) && Intrinsics.areEqual(this.sessionName, tunnelConfig.sessionName) && this.coreDebugLog == tunnelConfig.coreDebugLog && Intrinsics.areEqual(this.allowedApps, tunnelConfig.allowedApps) && Intrinsics.areEqual(this.disallowedApps, tunnelConfig.disallowedApps) && Intrinsics.areEqual(this.texts, tunnelConfig.texts) && Intrinsics.areEqual(this.switchId, tunnelConfig.switchId) && Intrinsics.areEqual(this.locale, tunnelConfig.locale);
    }

    public final int hashCode() {
        // A 31-multiplier chain over the same fields as equals, so equal configs hash alike.
        int iHashCode = this.nodes.hashCode() * 31;
        int iHashCode2 = (Integer.hashCode(this.mtu) + iHashCode) * 31;
        int iCombine = Format.combine(this.ipv4, iHashCode2, 31);
        int iHashCode3 = (Integer.hashCode(this.ipv4Prefix) + iCombine) * 31;
        int iHashCode4 = (Boolean.hashCode(this.ipv6Enabled) + iHashCode3) * 31;
        int iCombine2 = Format.combine(this.ipv6, iHashCode4, 31);
        int iHashCode5 = (Integer.hashCode(this.ipv6Prefix) + iCombine2) * 31;
        int iCombine3 = Format.combine(this.dns, iHashCode5, 31);
        int iCombine4 = Format.combine(this.sessionName, iCombine3, 31);
        int iHashCode6 = (Boolean.hashCode(this.coreDebugLog) + iCombine4) * 31;
        int iHashCode7 = (this.allowedApps.hashCode() + iHashCode6) * 31;
        int iHashCode8 = (this.disallowedApps.hashCode() + iHashCode7) * 31;
        int iHashCode9 = (this.texts.hashCode() + iHashCode8) * 31;
        int iCombine5 = Format.combine(this.switchId, iHashCode9, 31);
        return this.locale.hashCode() + iCombine5;
    }

    public final String toString() {
        // Only counts and flags are printed, which keeps node configs, addresses and custom texts
        // out of the line StartTask logs. Switch and locale appear only when they are non-empty.
        int nodeCount = this.nodes.size();
        String ipv6State = this.ipv6Enabled ? "on" : "off";
        int allowCount = this.allowedApps.size();
        int disallowCount = this.disallowedApps.size();
        String switchId = this.switchId;
        String switchPart = switchId.length() == 0 ? "" : ", switch=".concat(switchId);
        String locale = this.locale;
        String localePart = locale.length() == 0 ? "" : ", loc=".concat(locale);
        StringBuilder builder = new StringBuilder();
        builder.append("TunnelConfig(nodes=");
        builder.append(nodeCount);
        builder.append(", mtu=");
        builder.append(this.mtu);
        builder.append(", ipv6=");
        builder.append(ipv6State);
        builder.append(", allow=");
        builder.append(allowCount);
        builder.append(", disallow=");
        builder.append(disallowCount);
        builder.append(switchPart);
        builder.append(localePart);
        builder.append(")");
        return builder.toString();
    }
}
