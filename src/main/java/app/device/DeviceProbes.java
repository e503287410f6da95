/*
 * Holds the probes that DeviceInfoCollector.collectInfo calls one by one. Each field is read once
 * per collection, and its result goes under the matching map key.
 */
package app.device;

public final class DeviceProbes {
    /**
     * FeatureProbe fields query PackageManager features or the home activity. The check each one
     * performs depends on the kind it was built with, not on the field name.
     */
    public final FeatureProbe leanback;
    public final FeatureProbe leanbackOnly;
    public final FeatureProbe television;
    /**
     * SystemProbe fields read Context services or preferences. totalRam must return a Long in
     * bytes, since collectInfo casts it and divides by 1024×1024.
     */
    public final SystemProbe uiModeTv;
    public final FeatureProbe touchscreen;
    public final FeatureProbe fireTv;
    public final SystemProbe leanbackLaunch;
    public final SystemProbe lowRam;
    public final SystemProbe totalRam;
    /**
     * Only the first DeviceInfoSupplier is called without readString; its result is ignored, and
     * only whether it throws matters.
     */
    public final DeviceInfoSupplier supportedAbis;
    public final DeviceInfoSupplier osBrand;
    public final DeviceInfoSupplier device;
    public final DeviceInfoSupplier product;
    public final DeviceInfoSupplier display;
    public final DeviceInfoSupplier incremental;
    public final FeatureProbe homePackage;

    public DeviceProbes(FeatureProbe leanback, FeatureProbe leanbackOnly, FeatureProbe television, SystemProbe uiModeTv, FeatureProbe touchscreen, FeatureProbe fireTv, SystemProbe leanbackLaunch, SystemProbe lowRam, SystemProbe totalRam, DeviceInfoSupplier supportedAbis, DeviceInfoSupplier osBrand, DeviceInfoSupplier device, DeviceInfoSupplier product, DeviceInfoSupplier display, DeviceInfoSupplier incremental, FeatureProbe homePackage) {
        this.leanback = leanback;
        this.leanbackOnly = leanbackOnly;
        this.television = television;
        this.uiModeTv = uiModeTv;
        this.touchscreen = touchscreen;
        this.fireTv = fireTv;
        this.leanbackLaunch = leanbackLaunch;
        this.lowRam = lowRam;
        this.totalRam = totalRam;
        this.supportedAbis = supportedAbis;
        this.osBrand = osBrand;
        this.device = device;
        this.product = product;
        this.display = display;
        this.incremental = incremental;
        this.homePackage = homePackage;
    }
}
