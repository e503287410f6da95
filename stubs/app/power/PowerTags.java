/*
 * Stand-in for an androidx.work constraint tracker's log tag.
 * Log tag of the charging tracker (a BatteryListener fed by SystemEventReceiver).
 */
package app.power;

public final class PowerTags {
    public static final String TAG = "WM-BatteryChrgTracker";
}
