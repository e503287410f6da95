/*
 * Stand-in for an androidx.work constraint tracker's log tag.
 * Log tag of the storage tracker (a BatteryListener fed by SystemEventReceiver).
 */
package app.power;

public final class StorageTags {
    public static final String TAG = "WM-StorageNotLowTracker";
}
