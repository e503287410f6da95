/*
 * Stand-in for androidx.work's constraint trackers (charging, battery not low, storage not low).
 * Device-condition tracker fed by SystemEventReceiver: type 0 charging, 1 battery not low, any
 * other type storage not low. It keeps the last state the broadcasts reported.
 */
package app.power;

public final class BatteryListener {
    public final int type;
    /** Последнее известное состояние; null — ещё не было события. */
    public volatile Boolean state;

    public BatteryListener(int type) {
        this.type = type;
    }

    public final void setState(Boolean value) {
        state = value;
    }
}
