/*
 * Sorts a core log line or a core error text into an error kind code. core_net_* codes are network
 * failures seen by the core, core_cfg_* codes are config errors; TunnelUtil maps the prefixes to
 * probe_failed and config_rejected. A text with no known pattern gives null.
 */
package app.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogLineParser {
    /** HTTP-статус после слова status: "status 403", "status code: 502". */
    public static final Pattern STATUS = Pattern.compile("status[^0-9\\n]{0,12}([1-5]\\d\\d)(?!\\d)");

    public static final Pattern EOF = Pattern.compile("\\beof\\b");

    /** Код вида ошибки по тексту строки; null — строка не распознана. */
    public static String kindOf(String line) {
        String s = line.toLowerCase(Locale.ROOT);
        if (httpStatus(s) != null) return "core_net_http_status";
        if (s.contains("handshake") && (s.contains("tls") || s.contains("reality"))) return "core_net_tls";
        if (s.contains("i/o timeout") || s.contains("deadline exceeded") || s.contains("timed out")) return "core_net_timeout";
        if (s.contains("connection refused")) return "core_net_refused";
        if (s.contains("no such host") || s.contains("failed to resolve")) return "core_net_dns";
        if (EOF.matcher(s).find()) return "core_net_eof";
        if (s.contains("failed to process outbound") || s.contains("failed to find an available destination")) return "core_net_outbound";
        if (s.contains("failed to parse") || s.contains("decode json") || s.contains("end of json") || s.contains("invalid character") || s.contains("unmarshal")) return "core_cfg_parse";
        if (s.contains("failed to build") || s.contains("infra/conf") && (s.contains("failed") || s.contains("invalid") || s.contains("unknown"))) return "core_cfg_rejected";
        return null;
    }

    /** Первый HTTP-статус 100..599 после слова status в строке в нижнем регистре; иначе null. */
    public static Integer httpStatus(String lowerLine) {
        Matcher m = STATUS.matcher(lowerLine);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
