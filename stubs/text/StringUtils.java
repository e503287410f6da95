/*
 * Stand-in for two outlined Kotlin string helpers: startsWith, and escape for a YAML single-quoted value
 * (' doubled).
 */
package text;

public final class StringUtils {
    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    public static String escape(String text) {
        return text.replace("'", "''");
    }
}
