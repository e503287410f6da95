/*
 * Resolves a Uri whose path has the form /tag/sub/path into a file beneath the root stored under
 * tag in roots. It returns null when no root matches or the canonical path cannot be found, and
 * throws SecurityException when the result lies outside the root.
 */
package app.receiver;

import android.net.Uri;

import androidx.core.content.FileProvider;
import common.FailureLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Сопоставляет Uri с файлом внутри одного из настроенных корней.
 */
public final class RootedFileProvider {
    public final HashMap<String, File> roots = new HashMap<String, File>();
  public final String authority;

    public RootedFileProvider(String authority) {
        this.authority = authority;
    }

    public final File getFileForUri( Uri uri) {
        String path = uri.getEncodedPath();
        // Searching from index 1 skips the leading slash; for example /images/a%20b.png gives tag
        // images and subPath a b.png. A path with no second slash has no tag, so no root matches.
        final int splitIndex = path.indexOf('/', 1);
        final String tag = splitIndex < 0 ? null : Uri.decode(path.substring(1, splitIndex));
        final String subPath = Uri.decode(path.substring(splitIndex + 1));

        final File root = roots.get(tag);
        if (root == null) {
            FailureLog.warn(uri, "Unable to find configured root for ");
            return null;
        }

        File file = new File(root, subPath);
        try {
            // Canonicalizing resolves .. segments and symbolic links before the containment check,
            // so a subPath such as ../x is judged by where it really points.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            FailureLog.warn(file, "Failed to resolve canonical path for ");
            return null;
        }

        // Check that requested path is beneath root
        String filePath = FileProvider.removeTrailingSlash(file.getPath());
        String rootPath = FileProvider.removeTrailingSlash(root.getPath());
        // Appending the separator keeps a sibling such as /data/rootX from counting as beneath
        // /data/root.
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + '/')) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }
}
