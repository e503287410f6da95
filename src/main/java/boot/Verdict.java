/*
 * Outcome of BootReceiver's autostart checks: a state such as started, off or no_consent, and a
 * reason that is empty when the state needs none.
 */
package boot;

/** Итог проверки автозапуска: состояние и причина. */
public final class Verdict {
    public final String state;
    public final String reason;

    public Verdict(String state) {
        this(state, "");
    }

    public Verdict(String state, String reason) {
        this.state = state;
        this.reason = reason;
    }
}
