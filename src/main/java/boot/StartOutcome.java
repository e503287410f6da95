/*
 * What BootReceiver learns when it asks whether the tunnel may start without the user.
 */
package boot;

/** Ответ системы на пуск VPN без интерфейса. */
public enum StartOutcome {
    GRANTED,
    DIALOG_NEEDED,
    FOREIGN_VPN,
    ERROR
}
