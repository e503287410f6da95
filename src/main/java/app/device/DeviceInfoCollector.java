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

import collections.ArrayUtils;
import collections.CollectionJoiner;
import collections.EmptyLists;
import collections.MapUtils;

public abstract class DeviceInfoCollector {
    public static final List TV_KEYS;
    public static final List fieldNames;

    static {
        // Full key list, in the order collectInfo fills the map.
        fieldNames = ArrayUtils.toList(new String[]{"leanback", "leanbackOnly", "television", "uiModeTv", "touchscreen", "fireTv",
                "leanbackLaunch", "lowRam", "ramMb", "abi", "abis", "osBrand", "device", "product", "display",
                "incremental", "homePackage"});
        TV_KEYS = ArrayUtils.toList(new String[]{"leanback", "leanbackOnly", "television", "uiModeTv", "fireTv", "leanbackLaunch"});
    }

    /**
     * Returns the supplier's string passed through StringUtil.trim, or "" when the supplier throws
     * or yields null. A non-String result fails the cast outside the try and propagates.
     */
    public static final String readString(functions.Supplier supplier) {
        String string = null;
        Object value = null;
        try {
            value = supplier.get();
        } catch (Throwable ignored) {}
        String raw = (String) value;
        if (raw != null) {
            string = text.StringUtil.trim(raw).toString();
        }
        return string == null ? "" : string;
    }

    public static final LinkedHashMap collectInfo(DeviceProbes probes) {
        String[] supportedAbis = null;
        // The probe serves only as a gate. If it throws, the ABI list stays null and later becomes
        // empty; otherwise Build.SUPPORTED_ABIS is used.
        try {
            probes.supportedAbis.get();
            supportedAbis = Build.SUPPORTED_ABIS;
        } catch (Throwable ignored) {}
        List abis = null;
        if (supportedAbis != null) {
            // Each ABI is trimmed, and entries left with length 0 are dropped while order is kept;
            // for example, {"arm64-v8a", "", "x86"} keeps two entries.
            ArrayList trimmed = new ArrayList(supportedAbis.length);
            for (String s : supportedAbis) {
                String result = text.StringUtil.trim(s).toString();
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
            abis = EmptyLists.EMPTY;
        }

        // total memory in megabytes, 0 when unknown
        Object ramMbObj;
        try {
            ramMbObj = probes.totalRam.get();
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
            leanbackVal = probes.leanback.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_leanback = new base.KeyValue("leanback", leanbackVal);

        Object leanbackOnlyVal = null;
        try {
            leanbackOnlyVal = probes.leanbackOnly.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_leanbackOnly = new base.KeyValue("leanbackOnly", leanbackOnlyVal);

        Object televisionVal = null;
        try {
            televisionVal = probes.television.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_television = new base.KeyValue("television", televisionVal);

        Object uiModeTvVal = null;
        try {
            uiModeTvVal = probes.uiModeTv.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_uiModeTv = new base.KeyValue("uiModeTv", uiModeTvVal);

        Object touchscreenVal = null;
        try {
            touchscreenVal = probes.touchscreen.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_touchscreen = new base.KeyValue("touchscreen", touchscreenVal);

        Object fireTvVal = null;
        try {
            fireTvVal = probes.fireTv.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_fireTv = new base.KeyValue("fireTv", fireTvVal);

        Object leanbackLaunchVal = null;
        try {
            leanbackLaunchVal = probes.leanbackLaunch.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_leanbackLaunch = new base.KeyValue("leanbackLaunch", leanbackLaunchVal);

        Object lowRamVal = null;
        try {
            lowRamVal = probes.lowRam.get();
        } catch (Throwable ignored) {}
        base.KeyValue p_lowRam = new base.KeyValue("lowRam", lowRamVal);

        base.KeyValue p_ramMb = new base.KeyValue("ramMb", Integer.valueOf(ramMb));

        // first ABI or empty
        String abi = null;
        for (Object o : abis) {
            abi = (String) o;
            break;
        }
        if (abi == null) abi = "";
        base.KeyValue p_abi = new base.KeyValue("abi", abi);

        // abis joined
        String abisJoined = CollectionJoiner.join(abis, ",", null, null, null, 62);
        base.KeyValue p_abis = new base.KeyValue("abis", abisJoined);

        // Text fields go through readString and are never null. homePackage becomes "" when no
        // home activity resolves.
        String osBrand = readString(probes.osBrand);
        base.KeyValue p_osBrand = new base.KeyValue("osBrand", osBrand);

        String device = readString(probes.device);
        base.KeyValue p_device = new base.KeyValue("device", device);

        String product = readString(probes.product);
        base.KeyValue p_product = new base.KeyValue("product", product);

        String display = readString(probes.display);
        base.KeyValue p_display = new base.KeyValue("display", display);

        String incremental = readString(probes.incremental);
        base.KeyValue p_incremental = new base.KeyValue("incremental", incremental);

        String homePackage = readString(probes.homePackage);
        base.KeyValue p_homePackage = new base.KeyValue("homePackage", homePackage);

        // This array order becomes the map's iteration order, because LinkedHashMap keeps
        // insertion order.
        base.KeyValue[] entries = new base.KeyValue[] {
            p_leanback, p_leanbackOnly, p_television, p_uiModeTv, p_touchscreen, p_fireTv,
            p_leanbackLaunch, p_lowRam, p_ramMb, p_abi, p_abis, p_osBrand, p_device,
            p_product, p_display, p_incremental, p_homePackage
        };

        int capacity = entries.length;
        // The capacity comes from the entry count, 17, via MapUtils.initialCapacity, before the
        // pairs are inserted.
        LinkedHashMap map = new LinkedHashMap(MapUtils.initialCapacity(capacity));
        MapUtils.putPairs(map, entries);
        return map;
    }
}
