/*
 * Static helpers the updater calls: building an UpdateInfo from the Dart options or the stored
 * spec (null unless the spec is complete), and reading a small text file.
 */
package common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import updater.UpdateInfo;

public final class AppStatics {
    private AppStatics() {
    }

    /** Спецификация из аргументов Dart; null, если чего-то не хватает. */
    public static UpdateInfo updateSpecFrom(Map opts) {
        if (opts == null) {
            return null;
        }
        Object size = opts.get("size");
        Object from = opts.get("fromVersion");
        return updateSpec(text(opts.get("url")), text(opts.get("version")), text(opts.get("sha256")),
                text(opts.get("dir")), text(opts.get("fileName")),
                size instanceof Number ? ((Number) size).longValue() : -1L,
                from instanceof String ? (String) from : null);
    }

    /** Спецификация из сохранённых значений; null, если какой-то строки нет. */
    public static UpdateInfo updateSpec(String url, String version, String sha256, String dir, String fileName,
            long size, String fromVersion) {
        if (empty(url) || empty(version) || empty(sha256) || empty(dir) || empty(fileName)) {
            return null;
        }
        return new UpdateInfo(url, version, sha256, dir, fileName, size, fromVersion);
    }

    /** Весь файл как текст UTF-8. */
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static boolean empty(String value) {
        return value == null || value.length() == 0;
    }
}
