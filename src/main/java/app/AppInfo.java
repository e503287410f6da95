/*
 * Fixed application facts: the name shown as the tunnel notification title and used as the
 * default VPN session name.
 */
package app;

/** Сведения о приложении. */
public final class AppInfo {
    /** Имя приложения: заголовок уведомления и имя VPN-сессии по умолчанию. */
    public static final String NAME = "Talrovo";
}
