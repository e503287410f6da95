/*
 * Error code for a text the core returned; the same classifier as the log lines.
 */
package app.core;

public abstract class ErrorCodes {
    /** Код core_net_* / core_cfg_* для ошибки ядра; null — не распознана. */
    public static String codeFor(String coreError) {
        return LogLineParser.kindOf(coreError);
    }
}
