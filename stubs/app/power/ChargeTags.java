/*
 * Stand-in for an androidx.work constraint tracker's log tag.
 * Log tag of the battery level tracker (a BatteryListener fed by SystemEventReceiver).
 */
package app.power;

public final class ChargeTags {
    public static final String TAG = "WM-BatteryNotLowTracker";
}
