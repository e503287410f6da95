/*
 * One journal line waiting to be written: its text and level ("info", "warn", "error").
 */
package app.core;

public final class LogEntry {
    public final String text;
    public final String level;

    public LogEntry(String text, String level) {
        this.text = text;
        this.level = level;
    }
}
