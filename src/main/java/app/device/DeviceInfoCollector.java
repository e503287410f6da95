/*
 * Gathers device traits into an ordered map of 17 named entries. Every probe in DeviceProbes is
 * called under its own catch, so a failing probe yields null, 0 or an empty string instead of
 * aborting the rest. readString normalizes text probes, and collectInfo derives the ABI and memory
 * values before inserting everything in a fixed key order. TV_KEYS names the six entries that
 * concern television detection.
 */
package app.device;

import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;


public abstract class DeviceInfoCollector {
    public static final List TV_KEYS;
    public static final List fieldNames;

    static {
        // Full key list, in the order collectInfo fills the map.
        fieldNames = ArraysKt.asList(new String[]{"leanback", "leanbackOnly", "television", "uiModeTv", "touchscreen", "fireTv",
                "leanbackLaunch", "lowRam", "ramMb", "abi", "abis", "osBrand", "device", "product", "display",
                "incremental", "homePackage"});
        TV_KEYS = ArraysKt.asList(new String[]{"leanback", "leanbackOnly", "television", "uiModeTv", "fireTv", "leanbackLaunch"});
    }

    /**
     * Returns the supplier's string passed through StringUtil.trim, or "" when the supplier throws
     * or yields null. A non-String result fails the cast outside the try and propagates.
     */
    public static final String readString(Function0 supplier) {
        String string = null;
        Object value = null;
        try {
            value = supplier.invoke();
        } catch (Throwable ignored) {}
        String raw = (String) value;
        if (raw != null) {
            string = StringsKt.trim(raw).toString();
        }
        return string == null ? "" : string;
    }

    public static final LinkedHashMap collectInfo(DeviceProbes probes) {
        String[] supportedAbis = null;
        // The probe serves only as a gate. If it throws, the ABI list stays null and later becomes
        // empty; otherwise Build.SUPPORTED_ABIS is used.
        try {
            probes.supportedAbis.invoke();
            supportedAbis = Build.SUPPORTED_ABIS;
        } catch (Throwable ignored) {}
        List abis = null;
        if (supportedAbis != null) {
            // Each ABI is trimmed, and entries left with length 0 are dropped while order is kept;
            // for example, {"arm64-v8a", "", "x86"} keeps two entries.
            ArrayList trimmed = new ArrayList(supportedAbis.length);
            for (String s : supportedAbis) {
                String result = StringsKt.trim(s).toString();
                trimmed.add(result);
            }
            // drop empty entries
            ArrayList filtered = new ArrayList();
            for (Object o : trimmed) {
                if (((String) o).length() > 0) {
                    filtered.add(o);
                }
            }
            abis = filtered;
        }
        if (abis == null) {
            abis = CollectionsKt.emptyList();
        }

        // total memory in megabytes, 0 when unknown
        Object ramMbObj;
        try {
            ramMbObj = probes.totalRam.invoke();
        } catch (Throwable ignored) {
            ramMbObj = null;
        }
        // Only a positive byte count is converted, and division truncates: 4294967296 gives 4096,
        // and 4000000000 gives 3814 (3814.69 rounded down).
        int ramMb = 0;
        Long ramBytes = (Long) ramMbObj;
        if (ramBytes != null) {
            if (ramBytes.longValue() <= 0L) {
                ramBytes = null;
            }
            if (ramBytes != null) {
                ramMb = (int) (ramBytes.longValue() / (1024L * 1024L));
            }
        }

        // The eight flag probes share one pattern: a failure leaves null only under that key, and
        // the remaining probes still run.
        Object leanbackVal = null;
        try {
            leanbackVal = probes.leanback.invoke();
        } catch (Throwable ignored) {}
        Pair p_leanback = new Pair("leanback", leanbackVal);

        Object leanbackOnlyVal = null;
        try {
            leanbackOnlyVal = probes.leanbackOnly.invoke();
        } catch (Throwable ignored) {}
        Pair p_leanbackOnly = new Pair("leanbackOnly", leanbackOnlyVal);

        Object televisionVal = null;
        try {
            televisionVal = probes.television.invoke();
        } catch (Throwable ignored) {}
        Pair p_television = new Pair("television", televisionVal);

        Object uiModeTvVal = null;
        try {
            uiModeTvVal = probes.uiModeTv.invoke();
        } catch (Throwable ignored) {}
        Pair p_uiModeTv = new Pair("uiModeTv", uiModeTvVal);

        Object touchscreenVal = null;
        try {
            touchscreenVal = probes.touchscreen.invoke();
        } catch (Throwable ignored) {}
        Pair p_touchscreen = new Pair("touchscreen", touchscreenVal);

        Object fireTvVal = null;
        try {
            fireTvVal = probes.fireTv.invoke();
        } catch (Throwable ignored) {}
        Pair p_fireTv = new Pair("fireTv", fireTvVal);

        Object leanbackLaunchVal = null;
        try {
            leanbackLaunchVal = probes.leanbackLaunch.invoke();
        } catch (Throwable ignored) {}
        Pair p_leanbackLaunch = new Pair("leanbackLaunch", leanbackLaunchVal);

        Object lowRamVal = null;
        try {
            lowRamVal = probes.lowRam.invoke();
        } catch (Throwable ignored) {}
        Pair p_lowRam = new Pair("lowRam", lowRamVal);

        Pair p_ramMb = new Pair("ramMb", Integer.valueOf(ramMb));

        // first ABI or empty
        String abi = null;
        for (Object o : abis) {
            abi = (String) o;
            break;
        }
        if (abi == null) abi = "";
        Pair p_abi = new Pair("abi", abi);

        // abis joined
        String abisJoined = CollectionsKt.joinToString(abis, ",", "", "", -1, "...", null);
        Pair p_abis = new Pair("abis", abisJoined);

        // Text fields go through readString and are never null. homePackage becomes "" when no
        // home activity resolves.
        String osBrand = readString(probes.osBrand);
        Pair p_osBrand = new Pair("osBrand", osBrand);

        String device = readString(probes.device);
        Pair p_device = new Pair("device", device);

        String product = readString(probes.product);
        Pair p_product = new Pair("product", product);

        String display = readString(probes.display);
        Pair p_display = new Pair("display", display);

        String incremental = readString(probes.incremental);
        Pair p_incremental = new Pair("incremental", incremental);

        String homePackage = readString(probes.homePackage);
        Pair p_homePackage = new Pair("homePackage", homePackage);

        // This array order becomes the map's iteration order, because LinkedHashMap keeps
        // insertion order.
        Pair[] entries = new Pair[] {
            p_leanback, p_leanbackOnly, p_television, p_uiModeTv, p_touchscreen, p_fireTv,
            p_leanbackLaunch, p_lowRam, p_ramMb, p_abi, p_abis, p_osBrand, p_device,
            p_product, p_display, p_incremental, p_homePackage
        };

        int capacity = entries.length;
        // The capacity comes from the entry count, 17, via MapUtils.initialCapacity, before the
        // pairs are inserted.
        LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(capacity));
        MapsKt.putAll(map, entries);
        return map;
    }
}
