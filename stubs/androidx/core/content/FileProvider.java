/*
 * Stand-in for androidx.core.content.FileProvider: removeTrailingSlash.
 */
package androidx.core.content;

public class FileProvider {
    public static String removeTrailingSlash(String path) {
        if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }
}
