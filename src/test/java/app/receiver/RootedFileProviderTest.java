/*
 * Checks how RootedFileProvider maps a content URI to a file: the first path segment picks a root
 * from roots, the rest is decoded and resolved beneath it, a path that climbs above the root
 * throws SecurityException, and a segment naming no root gives null.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootedFileProviderTest {
    private RootedFileProvider provider(File root) {
        RootedFileProvider p = new RootedFileProvider("ru.talrovo.app.files");
        p.roots.put("images", root);
        return p;
    }

    @Test
    public void resolvesADecodedPathBeneathTheRoot() throws Exception {
        // The root is made canonical so the expected File, built by joining it with the decoded
        // name, can be compared by equals with what the provider answers.
        File root = new File(System.getProperty("java.io.tmpdir"), "rfp-root").getCanonicalFile();
        File f = provider(root).getFileForUri(Uri.parse("content://ru.talrovo.app.files/images/a%20b.png"));
        assertEquals(new File(root, "a b.png"), f);
    }

    @Test(expected = SecurityException.class)
    public void refusesAPathThatClimbsOutOfTheRoot() throws Exception {
        File root = new File(System.getProperty("java.io.tmpdir"), "rfp-root").getCanonicalFile();
        // Each %2F decodes to '/', so the remainder becomes ../../etc/passwd, two levels above the
        // root.
        provider(root).getFileForUri(Uri.parse("content://ru.talrovo.app.files/images/..%2F..%2Fetc%2Fpasswd"));
    }

    @Test
    public void anUnknownRootGivesNull() throws Exception {
        assertNull(provider(new File("/tmp")).getFileForUri(Uri.parse("content://ru.talrovo.app.files/docs/x.txt")));
    }
}
