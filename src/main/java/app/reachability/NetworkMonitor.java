/*
 * Reports the device's physical network uplinks to the rest of the app. handleCommand answers
 * string commands with a text description, a state map, a metered map or a raw snapshot, and its
 * watch commands add or remove a system network callback. While watching, the static appContext,
 * networkCallback and lastSummary hold the registration. Each callback event posts a ResetTask to
 * the main looper, and that task pushes a changed snapshot to the EventSink set through onListen.
 * Snapshots flow to a listener only after net.watch, because onListen and ResetTask act only when
 * appContext is set.
 */
package app.reachability;

import io.flutter.plugin.common.EventChannel;
import app.support.NetworkExtras;

import java.net.Inet6Address;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;

/**
 * All state is static and INSTANCE is the only object, so onListen and onCancel act on one
 * shared listener slot.
 */
public final class NetworkMonitor implements EventChannel.StreamHandler {
    /**
     * Set only by net.watch after the callback is registered, and cleared by net.unwatch. It also
     * serves as the watching flag that onListen and ResetTask check.
     */
    public static android.content.Context appContext;
    /**
     * Receives snapshot strings. It is replaced by each onListen call and nulled by onCancel,
     * and neither call touches the system callback.
     */
    public static EventChannel.EventSink listener;
    /**
     * Non-null while a system callback is registered, which makes a repeated net.watch skip
     * registering again.
     */
    public static NetworkWatchCallback networkCallback;
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();
    /**
     * Callback events are posted through this handler, so the snapshot comparison and the listener
     * call always run on the main thread.
     */
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The last snapshot sent or returned by net.watch. It is null when nothing has been recorded,
     * so the first comparison in ResetTask always counts as a change.
     */
    public static java.lang.String lastSummary = null;

    /**
     * Returns null rather than throwing when the context is null or the service lookup yields
     * anything else, so every caller checks for null.
     */
    public static android.net.ConnectivityManager connectivityManager(android.content.Context context) {
        java.lang.Object systemService;
        if (context != null) {
            systemService = context.getSystemService("connectivity");
        } else {
            systemService = null;
        }
        if (systemService instanceof android.net.ConnectivityManager) {
            return (android.net.ConnectivityManager) systemService;
        }
        return null;
    }

    /**
     * Builds one line of text with three parts, followed by whatever
     * NetworkExtras.describeExtras appends. transport comes from the active network, which may
     * be a VPN. uplinks lists the usable physical networks, and netok lists those the system has
     * validated.
     */
    public static java.lang.String describeNetwork(android.content.Context context) {
        try {
            android.net.ConnectivityManager connectivityManager = connectivityManager(context);
            android.net.Network network = null;
            if (connectivityManager != null) {
                network = connectivityManager.getActiveNetwork();
            }
            // This is null when there is no manager or no active network; the transport part then
            // shows a question mark.
            android.net.NetworkCapabilities networkCapabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
            java.util.ArrayList arrayList = new java.util.ArrayList(3);
            java.util.ArrayList arrayList2 = new java.util.ArrayList(3);
            if (connectivityManager != null) {
                for (android.net.Network network2 : connectivityManager.getAllNetworks()) {
                    android.net.NetworkCapabilities networkCapabilities2 = connectivityManager.getNetworkCapabilities(network2);
                    // getNetworkCapabilities returns null for a network the system no longer
                    // knows, and such networks are skipped.
                    if (networkCapabilities2 != null && isUsable(networkCapabilities2)) {
                        java.lang.String transportNames = transportNames(networkCapabilities2);
                        if (transportNames.length() != 0) {
                            arrayList.add(transportNames);
                            // Capability 16 is NET_CAPABILITY_VALIDATED, meaning the system's
                            // connectivity check passed. Such networks are recorded a second time
                            // for netok.
                            if (networkCapabilities2.hasCapability(16)) {
                                arrayList2.add(transportNames);
                            }
                        }
                    }
                }
            }
            java.lang.String transportLabel = networkCapabilities != null ? transportLabel(networkCapabilities) : "";
            // An empty transport label becomes a question mark and an empty list becomes a dash,
            // so each of the three parts always has a value.
            return "transport=" + (transportLabel.length() == 0 ? "?" : transportLabel) + " uplinks=" + (arrayList.isEmpty() ? "-" : CollectionsKt.joinToString(CollectionsKt.sorted(arrayList), ",", "", "", -1, "...", null)) + " netok=" + (arrayList2.isEmpty() ? "-" : CollectionsKt.joinToString(CollectionsKt.sorted(arrayList2), ",", "", "", -1, "...", null)) + NetworkExtras.describeExtras(context, connectivityManager, networkCapabilities);
        } catch (Throwable th) {
            // Any failure, including one inside describeExtras, produces this all-unknown text
            // instead of an exception.
            return "transport=? uplinks=? netok=?";
        }
    }

    public static java.util.Map meteredState(boolean known, boolean metered, boolean dataSaver, java.lang.String transport, boolean offline) {
        // Each argument is paired with its key name and handed to MapsKt.mapOf. The resulting Map is
        // the reply to net.metered.
        return MapsKt.mapOf(new Pair[]{new Pair("known", java.lang.Boolean.valueOf(known)), new Pair("metered", java.lang.Boolean.valueOf(metered)), new Pair("dataSaver", java.lang.Boolean.valueOf(dataSaver)), new Pair("transport", transport), new Pair("offline", java.lang.Boolean.valueOf(offline))});
    }

    // A physical uplink (wifi, cellular or ethernet, not a VPN) that offers internet.
    public static boolean isUsable(android.net.NetworkCapabilities networkCapabilities) {
        // Transport 4 is VPN and capability 12 is INTERNET. A network carrying the VPN transport
        // is rejected even if it also reports wifi. Because one of transports 1, 0 or 3 is
        // required, transportNames of a usable network is never empty.
        return !networkCapabilities.hasTransport(4) && networkCapabilities.hasCapability(12) && (networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(0) || networkCapabilities.hasTransport(3));
    }

    // One entry per usable uplink: network#transports#interface#addresses#gateways, entries joined with '|'.
    public static java.lang.String snapshotUplinks(android.content.Context context) {
        // ResetTask compares the result with equals. Any change in network id, transports,
        // interface, address prefix or gateway therefore counts as a change, and the result is an
        // empty string when there is no manager.
        android.net.ConnectivityManager connectivityManager = connectivityManager(context);
        if (connectivityManager != null) {
            java.util.ArrayList arrayList = new java.util.ArrayList();
            for (android.net.Network network : connectivityManager.getAllNetworks()) {
                android.net.NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Stays null unless the network passes isUsable, which keeps unusable networks out
                // of the result.
                java.lang.String str = null;
                if (networkCapabilities != null && isUsable(networkCapabilities)) {
                    android.net.LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    // Missing LinkProperties leave the interface, addresses and gateways empty
                    // instead of dropping the network.
                    Iterable linkAddresses = linkProperties != null ? linkProperties.getLinkAddresses() : null;
                    java.lang.String addresses;
                    if (linkAddresses != null) {
                        java.util.ArrayList arrayList2 = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(linkAddresses, 10));
                        java.util.Iterator it = linkAddresses.iterator();
                        while (it.hasNext()) {
                            java.net.InetAddress address = ((android.net.LinkAddress) it.next()).getAddress();
                            arrayList2.add(addressString(address));
                        }
                        addresses = CollectionsKt.joinToString(CollectionsKt.sorted(arrayList2), ",", "", "", -1, "...", null);
                    } else {
                        addresses = null;
                    }
                    if (addresses == null) {
                        addresses = "";
                    }
                    java.lang.Iterable routes = linkProperties != null ? linkProperties.getRoutes() : null;
                    java.lang.String gateways;
                    if (routes != null) {
                        java.util.ArrayList arrayList3 = new java.util.ArrayList();
                        java.util.Iterator it2 = routes.iterator();
                        while (it2.hasNext()) {
                            java.net.InetAddress gateway = ((android.net.RouteInfo) it2.next()).getGateway();
                            // Routes with no gateway or with the wildcard address are left out, so
                            // only real next hops are listed.
                            java.lang.String addressString = (gateway == null || gateway.isAnyLocalAddress()) ? null : addressString(gateway);
                            if (addressString != null) {
                                arrayList3.add(addressString);
                            }
                        }
                        gateways = CollectionsKt.joinToString(CollectionsKt.sorted(arrayList3), ",", "", "", -1, "...", null);
                    } else {
                        gateways = null;
                    }
                    if (gateways == null) {
                        gateways = "";
                    }
                    java.lang.String[] strArr = new java.lang.String[5];
                    strArr[0] = network.toString();
                    strArr[1] = transportNames(networkCapabilities);
                    if (linkProperties != null) {
                        str = linkProperties.getInterfaceName();
                    }
                    strArr[2] = str != null ? str : "";
                    strArr[3] = addresses;
                    strArr[4] = gateways;
                    str = CollectionsKt.joinToString(ArraysKt.asList(strArr), "#", "", "", -1, "...", null);
                }
                if (str != null) {
                    arrayList.add(str);
                }
            }
            return CollectionsKt.joinToString(CollectionsKt.sorted(arrayList), "|", "", "", -1, "...", null);
        }
        return "";
    }

    public static java.lang.String transportLabel(android.net.NetworkCapabilities networkCapabilities) {
        // Unlike transportNames, this also reports the VPN transport. An active network that is
        // both wifi and VPN gives the list [wifi, vpn] before it is handed over with the plus
        // separator. With none of the four transports the result is empty.
        java.util.ArrayList arrayList = new java.util.ArrayList(4);
        if (networkCapabilities.hasTransport(1)) {
            arrayList.add("wifi");
        }
        if (networkCapabilities.hasTransport(0)) {
            arrayList.add("cell");
        }
        if (networkCapabilities.hasTransport(3)) {
            arrayList.add("eth");
        }
        if (networkCapabilities.hasTransport(4)) {
            arrayList.add("vpn");
        }
        return CollectionsKt.joinToString(arrayList, "+", "", "", -1, "...", null);
    }

    public static java.lang.String transportNames(android.net.NetworkCapabilities networkCapabilities) {
        // Physical transports only, in the fixed order wifi, cell, eth. This feeds the uplink
        // lists, the snapshot entries and the transport field of net.metered.
        java.util.ArrayList arrayList = new java.util.ArrayList(3);
        if (networkCapabilities.hasTransport(1)) {
            arrayList.add("wifi");
        }
        if (networkCapabilities.hasTransport(0)) {
            arrayList.add("cell");
        }
        if (networkCapabilities.hasTransport(3)) {
            arrayList.add("eth");
        }
        return CollectionsKt.joinToString(arrayList, "+", "", "", -1, "...", null);
    }

    // IPv6 addresses are reduced to their /64 prefix.
    public static java.lang.String addressString(java.net.InetAddress inetAddress) {
        // IPv4 addresses are kept whole, and a null host address becomes an empty string.
        if (!(inetAddress instanceof Inet6Address)) {
            java.lang.String hostAddress = inetAddress.getHostAddress();
            if (hostAddress != null) {
                return hostAddress;
            }
            return "";
        }
        Inet6Address inet6Address = (Inet6Address) inetAddress;
        byte[] address = inet6Address.getAddress();
        if (!(address.length >= 8)) {
            java.lang.String hostAddress2 = inet6Address.getHostAddress();
            if (hostAddress2 != null) {
                return hostAddress2;
            }
            return "";
        }
        // Only the first 8 bytes are printed, as four groups of two zero-padded hex bytes. For
        // example, bytes 20 01 0d b8 85 a3 00 00 give 2001:0db8:85a3:0000::/64. Addresses that
        // differ only in their lower 64 bits give the same text and do not count as a snapshot
        // change.
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        for (int i = 0; i < 8; i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Masking with 255 turns the signed byte into 0 to 255, so the byte -16 prints as f0
            // rather than a negative number.
            java.lang.Object[] copyOf = java.util.Arrays.copyOf(new java.lang.Object[]{java.lang.Integer.valueOf(address[i] & 255), java.lang.Integer.valueOf(address[i + 1] & 255)}, 2);
            // Locale.US keeps the hex output in ASCII digits whatever the device locale is.
            java.util.Locale locale = java.util.Locale.US;
            sb.append(java.lang.String.format(locale, "%02x%02x", copyOf));
        }
        return sb + "::/64";
    }

    @Override
    public final void onListen(EventChannel.EventSink logSink) {
        listener = logSink;
        android.content.Context context = appContext;
        if (context != null) {
            String snapshotUplinks = snapshotUplinks(context);
            lastSummary = snapshotUplinks;
            logSink.success(snapshotUplinks);
        }
    }

    @Override
    public final void onCancel() {
        // Only drops the listener. The system callback stays registered until net.unwatch, and
        // ResetTask keeps updating lastSummary meanwhile.
        listener = null;
    }

    /**
     * The switch is on String.hashCode, and each case checks equals again because different
     * strings can share a hash. Unknown commands return null. net.watch and net.snapshot return a
     * String, net.state and net.metered return a Map cast to Serializable, and net.unwatch returns
     * Boolean.TRUE.
     */
    public static java.io.Serializable handleCommand(android.content.Context context, java.lang.String str) {
        switch (str.hashCode()) {
            case -20254402:
                if (str.equals("net.watch")) {
                    if (networkCallback == null) {
                        // The application context is kept instead of the caller's, so a
                        // short-lived context passed in is never held by the static field.
                        android.content.Context applicationContext = context.getApplicationContext();
                        android.net.ConnectivityManager connectivityManager2 = connectivityManager(applicationContext);
                        if (connectivityManager2 != null) {
                            // Transports 1, 0 and 3 are wifi, cellular and ethernet, and a network
                            // with any one of them matches. Capabilities 12 and 15 require
                            // internet access and not being a VPN, so a VPN network triggers no
                            // callbacks.
                            android.net.NetworkRequest build = new android.net.NetworkRequest.Builder().addTransportType(1).addTransportType(0).addTransportType(3).addCapability(12).addCapability(15).build();
                            NetworkWatchCallback networkWatchCallback = new NetworkWatchCallback();
                            connectivityManager2.registerNetworkCallback(build, networkWatchCallback);
                            // The fields are set only after registration returns. If
                            // registerNetworkCallback throws, the exception propagates and the
                            // state stays unwatched.
                            networkCallback = networkWatchCallback;
                            appContext = applicationContext;
                        }
                    }
                    // Runs even when already watching, using the caller's context. Storing the
                    // result keeps the first callback from resending an identical snapshot.
                    String snapshotUplinks = snapshotUplinks(context);
                    lastSummary = snapshotUplinks;
                    return snapshotUplinks;
                }
                return null;
            case -23400192:
                if (str.equals("net.state")) {
                    java.util.Map state;
                    try {
                        android.net.ConnectivityManager connectivityManager3 = connectivityManager(context);
                        android.net.Network network = connectivityManager3 != null ? connectivityManager3.getActiveNetwork() : null;
                        android.net.NetworkCapabilities networkCapabilities2 = (network == null || connectivityManager3 == null) ? null : connectivityManager3.getNetworkCapabilities(network);
                        java.util.ArrayList arrayList = new java.util.ArrayList(3);
                        java.util.ArrayList arrayList2 = new java.util.ArrayList(3);
                        // The same uplink collection as describeNetwork: usable physical networks
                        // go into uplinks, and validated ones (capability 16) also go into
                        // uplinksValidated.
                        if (connectivityManager3 != null) {
                            for (android.net.Network network2 : connectivityManager3.getAllNetworks()) {
                                android.net.NetworkCapabilities networkCapabilities3 = connectivityManager3.getNetworkCapabilities(network2);
                                if (networkCapabilities3 != null && isUsable(networkCapabilities3)) {
                                    java.lang.String transportNames = transportNames(networkCapabilities3);
                                    if (transportNames.length() != 0) {
                                        arrayList.add(transportNames);
                                        if (networkCapabilities3.hasCapability(16)) {
                                            arrayList2.add(transportNames);
                                        }
                                    }
                                }
                            }
                        }
                        Pair keyValue = new Pair("known", Boolean.valueOf(networkCapabilities2 != null));
                        Pair keyValue2 = new Pair("transport", networkCapabilities2 != null ? transportLabel(networkCapabilities2) : "");
                        // Metered means the active network lacks NOT_METERED (11) and, on API 30
                        // and later, also lacks TEMPORARILY_NOT_METERED (25). Before API 30 only
                        // capability 11 decides. With no active network the value is false.
                        boolean metered = networkCapabilities2 != null && !networkCapabilities2.hasCapability(11)
                                && (android.os.Build.VERSION.SDK_INT < 30 || !networkCapabilities2.hasCapability(25));
                        Pair keyValue3 = new Pair("metered", Boolean.valueOf(metered));
                        boolean dataSaver;
                        if (connectivityManager3 != null) {
                            try {
                                // Status 3 is RESTRICT_BACKGROUND_STATUS_ENABLED, meaning Data
                                // Saver restricts this app. Any error is read as off.
                                dataSaver = connectivityManager3.getRestrictBackgroundStatus() == 3;
                            } catch (Throwable ignored) {
                                dataSaver = false;
                            }
                        } else {
                            dataSaver = false;
                        }
                        Pair keyValue4 = new Pair("dataSaver", Boolean.valueOf(dataSaver));
                        Pair keyValue5 = new Pair("validated", Boolean.valueOf(networkCapabilities2 != null && networkCapabilities2.hasCapability(16)));
                        // Roaming is reported only for a cellular active network that lacks
                        // NOT_ROAMING (18).
                        boolean roaming = networkCapabilities2 != null && networkCapabilities2.hasTransport(0)
                                && !networkCapabilities2.hasCapability(18);
                        java.util.Map p = MapsKt.mapOf(new Pair[]{keyValue, keyValue2, keyValue3, keyValue4, keyValue5, new Pair("roaming", Boolean.valueOf(roaming)), new Pair("uplinks", CollectionsKt.joinToString(CollectionsKt.sorted(arrayList), ",", "", "", -1, "...", null)), new Pair("uplinksValidated", CollectionsKt.joinToString(CollectionsKt.sorted(arrayList2), ",", "", "", -1, "...", null))});
                        java.util.Map extras = NetworkExtras.extraState(context, connectivityManager3, networkCapabilities2);
                        // The base keys are copied first and then putAll runs, so a key from
                        // extraState with the same name overwrites the base value.
                        java.util.AbstractMap merged = new java.util.LinkedHashMap(p);
                        merged.putAll(extras);
                        state = merged;
                    } catch (Throwable th) {
                        Boolean no = Boolean.FALSE;
                        state = MapsKt.mapOf(new Pair[]{new Pair("known", no), new Pair("transport", ""), new Pair("metered", no), new Pair("dataSaver", no), new Pair("validated", no), new Pair("roaming", no), new Pair("uplinks", ""), new Pair("uplinksValidated", "")});
                    }
                    return (java.io.Serializable) state;
                }
                return null;
            case 610253445:
                if (str.equals("net.unwatch")) {
                    // The fields are read and cleared before unregistering, so a ResetTask already
                    // posted finds appContext null and does nothing.
                    NetworkWatchCallback networkCallback2 = networkCallback;
                    if (networkCallback2 != null) {
                        networkCallback = null;
                        android.net.ConnectivityManager connectivityManager4 = connectivityManager(appContext);
                        appContext = null;
                        lastSummary = null;
                        if (connectivityManager4 != null) {
                            try {
                                // unregisterNetworkCallback throws IllegalArgumentException for a
                                // callback the system does not know, and that case is ignored.
                                connectivityManager4.unregisterNetworkCallback(networkCallback2);
                            } catch (IllegalArgumentException unused2) {
                            }
                        }
                    }
                    // Returns TRUE even when nothing was being watched.
                    return Boolean.TRUE;
                }
                return null;
            case 1839842967:
                if (str.equals("net.metered")) {
                    java.util.Map state;
                    try {
                        android.net.ConnectivityManager connectivityManager5 = connectivityManager(context);
                        android.net.Network network = connectivityManager5 != null ? connectivityManager5.getActiveNetwork() : null;
                        android.net.NetworkCapabilities networkCapabilities = (network == null || connectivityManager5 == null) ? null : connectivityManager5.getNetworkCapabilities(network);
                        // With no active network, offline is true, known and metered are false,
                        // and only the Data Saver status is looked up.
                        if (networkCapabilities == null) {
                            boolean dataSaver;
                            if (connectivityManager5 != null) {
                                try {
                                    dataSaver = connectivityManager5.getRestrictBackgroundStatus() == 3;
                                } catch (Throwable ignored) {
                                    dataSaver = false;
                                }
                            } else {
                                dataSaver = false;
                            }
                            state = meteredState(false, false, dataSaver, "", true);
                        } else {
                            boolean metered = !networkCapabilities.hasCapability(11)
                                    && (android.os.Build.VERSION.SDK_INT < 30 || !networkCapabilities.hasCapability(25));
                            boolean dataSaver;
                            if (connectivityManager5 != null) {
                                try {
                                    dataSaver = connectivityManager5.getRestrictBackgroundStatus() == 3;
                                } catch (Throwable ignored) {
                                    dataSaver = false;
                                }
                            } else {
                                dataSaver = false;
                            }
                            // transportNames leaves out vpn, so an active network with only the
                            // VPN transport reports an empty transport here. net.state uses
                            // transportLabel instead.
                            state = meteredState(true, metered, dataSaver, transportNames(networkCapabilities), false);
                        }
                    } catch (Throwable th) {
                        // On failure known is false and offline is also false, which sets this
                        // reply apart from the no-active-network one.
                        state = meteredState(false, false, false, "", false);
                    }
                    return (java.io.Serializable) state;
                }
                return null;
            case 1931321077:
                if (str.equals("net.snapshot")) {
                    // The snapshot is returned without being stored in lastSummary, so it does not
                    // affect change detection.
                    return snapshotUplinks(context);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Called for every callback event, on whichever thread delivers it. Each event posts its own
     * task, and the comparison in ResetTask keeps repeats from reaching the listener.
     */
    public static final void notifyChanged() {
        mainHandler.post(new ResetTask(0));
    }
}
