/*
 * Checks how UpdatePolicy validates a release manifest and matches a package, and how
 * UpdateProvider serves downloaded packages. Each refused case changes one key of an otherwise
 * valid manifest and expects an IOException. The provider test writes a file into the provider's
 * folder, then reads it back through the content resolver.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "ab".repeat(32);

    private static JSONObject manifest() throws Exception {
        // The digest is given in upper case, and the assertion on sha256 shows that Release keeps
        // it in lower case.
        return new JSONObject().put("schemaVersion", 1).put("packageName", UpdatePolicy.PACKAGE).put("versionCode", 7)
                .put("versionName", "1.7").put("apkUrl", "https://updates.example.com/shiji.apk").put("sha256", HASH.toUpperCase()).put("bytes", 4096);
    }

    private static void refused(String key, Object value) {
        // Builds a fresh valid manifest, changes only the given key, and expects the Release
        // constructor to throw.
        assertThrows(IOException.class, () -> new UpdatePolicy.Release(manifest().put(key, value)));
    }

    @Test public void releaseManifestsAreChecked() throws Exception {
        UpdatePolicy.Release release = new UpdatePolicy.Release(manifest());
        assertEquals(7, release.code);
        assertEquals(HASH, release.sha256);
        refused("packageName", "com.example.other");
        // 2147483648 is one more than Integer.MAX_VALUE, so the version code would not fit in an
        // int.
        refused("versionCode", 2147483648L);
        // Plain http is refused, and so are hosts given as a private address or as localhost.
        refused("apkUrl", "http://updates.example.com/shiji.apk");
        refused("apkUrl", "https://10.0.0.8/shiji.apk");
        refused("apkUrl", "https://localhost/shiji.apk");
        refused("sha256", "xyz");
        // The matching package name, version 7 and CERT_SHA256 pass without an exception; a
        // different certificate digest throws.
        UpdatePolicy.packageMatches(release, UpdatePolicy.PACKAGE, 7, UpdatePolicy.CERT_SHA256);
        assertThrows(IOException.class, () -> UpdatePolicy.packageMatches(release, UpdatePolicy.PACKAGE, 7, HASH));
    }

    @Test public void providerServesOnlyDownloadedPackagesReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Names the file after the digest with an .apk suffix, the form the provider serves.
        Files.write(new File(UpdateProvider.folder(context), HASH + ".apk").toPath(), new byte[]{1, 2, 3, 4});
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdateProvider.uri(HASH + ".apk");
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes()); }
        // The size column reports the 4 bytes written above.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(4, cursor.getLong(0));
        }
        // Asking for write access fails, so packages are served read-only.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        // A name that was not written into the folder and does not end in .apk is not served.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(UpdateProvider.uri("notes.txt")));
    }
}
