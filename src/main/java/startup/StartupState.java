/*
 * Snapshot of the autostart preconditions that SystemProbe kind 6 reads at boot: the boot-start
 * switch, whether the tunnel was left on, whether a usable config is stored, and the tri-state
 * always-on and consent flags. BootReceiver turns it into a verdict.
 */
package startup;

/** Предпосылки автозапуска после перезагрузки. */
public final class StartupState {
    public final boolean enabled;
    public final boolean wasUp;
    public final boolean hasConfig;
    /** null — неизвестно. */
    public final Boolean alwaysOn;
    /** null — решение о согласии не сохранялось. */
    public final Boolean consentGranted;

    public StartupState(boolean enabled, boolean wasUp, boolean hasConfig, Boolean alwaysOn, Boolean consentGranted) {
        this.enabled = enabled;
        this.wasUp = wasUp;
        this.hasConfig = hasConfig;
        this.alwaysOn = alwaysOn;
        this.consentGranted = consentGranted;
    }
}
