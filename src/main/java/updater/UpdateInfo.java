/*
 * The spec of one update file: where to fetch it, where to put it, its expected size and SHA-256.
 * The release string names the target file, so the same spec always gives the same release.
 */
package updater;

import java.util.Locale;

/** Что качаем и куда кладём. */
public final class UpdateInfo {
    public final String url;
    public final String version;
    /** Всегда в нижнем регистре: так её сверяет isDownloadVerified. */
    public final String sha256;
    public final String dir;
    public final String fileName;
    /** -1 — размер неизвестен. */
    public final long size;
    public final String fromVersion;

    public UpdateInfo(String url, String version, String sha256, String dir, String fileName, long size, String fromVersion) {
        this.url = url;
        this.version = version;
        this.sha256 = sha256 != null ? sha256.toLowerCase(Locale.ROOT) : null;
        this.dir = dir;
        this.fileName = fileName;
        this.size = size;
        this.fromVersion = fromVersion;
    }

    /** Release: версия, исходная версия дельты и начало суммы. */
    public String getRelease() {
        String hash = sha256 != null ? sha256 : "";
        return version + (fromVersion != null && fromVersion.length() > 0 ? "<" + fromVersion : "")
                + "@" + hash.substring(0, Math.min(12, hash.length()));
    }
}
