/*
 * Tests the attachment rules end to end: the per-key size and SHA-256 in record JSON, the backup
 * ZIP round trip, and the content provider. A test stores a file and its metadata with store,
 * exports it with BackupExporter, and restores it with BackupArchive. It then damages one entry
 * with changeEntry and checks that the restore fails without leaving files behind. The provider
 * test checks that reads and MIME types work for attachments, and that writes are allowed only for
 * capture-named files.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * Robolectric's application, used to find the provider's folder and its ContentResolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Rewrites a ZIP with one byte of the named entry changed. */
    static void changeEntry(File zip, String name) throws IOException {
        // The rewritten archive is built beside the original and then renamed over it, so the
        // source ZipFile can still be read while the copy is written.
        File copy = new File(zip.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                byte[] data;
                try (InputStream stream = in.getInputStream(entry)) { data = stream.readAllBytes(); }
                // Flipping the lowest bit of the first byte keeps the entry's length the same, so
                // only a content hash can notice the change; an entry with no bytes would make
                // data[0] throw.
                if (entry.getName().equals(name)) data[0] ^= 1;
                // A fresh ZipEntry built from the name alone lets ZipOutputStream compute new size
                // and CRC values, so the archive stays readable while its content differs.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        // A failed rename ends the test at once rather than leaving the old archive in place.
        assertTrue(copy.renameTo(zip));
    }

    /**
     * Writes bytes under key in dir and returns a store with two records naming that file: a live
     * r1 and a deleted r2. The second attachment is a copy made through toString, so a test can
     * alter r2's metadata without touching r1's.
     */
    private static JSONObject store(File dir, String key, byte[] bytes) throws Exception {
        File file = new File(dir, key);
        Files.write(file.toPath(), bytes);
        JSONObject attachment = new JSONObject().put("key", key).put("name", "视频.mp4").put("type", "video")
                .put("bytes", bytes.length).put("sha256", AttachmentFiles.sha256(file));
        return new JSONObject().put("records", new JSONArray()
                .put(new JSONObject().put("id", "r1").put("attachments", new JSONArray().put(attachment)))
                .put(new JSONObject().put("id", "r2").put("deleted", true).put("attachments", new JSONArray().put(new JSONObject(attachment.toString())))));
    }

    @Test public void exportedAttachmentsRestoreWithTheSameBytes() throws Exception {
        File home = Files.createTempDirectory("home").toFile(), zip = new File(home, "b.zip");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        JSONObject root = store(home, "a_1.mp4", bytes);
        // Two records name the same key, yet collect yields one entry, so attachments are grouped
        // by key.
        assertEquals(1, AttachmentFiles.collect(root).size());
        BackupExporter.write(zip, root, home);
        File restored = Files.createTempDirectory("restored").toFile();
        // The staging folder sits under home, apart from the restore target, so a failed restore
        // can be checked to leave the target empty.
        assertEquals(1, BackupArchive.restore(zip, root, restored, new File(home, "staging")).size());
        assertArrayEquals(bytes, Files.readAllBytes(new File(restored, "a_1.mp4").toPath()));

        changeEntry(zip, "attachments/a_1.mp4");
        File empty = Files.createTempDirectory("empty").toFile();
        // The restore is checked against the sha256 in root, so the one changed byte must make it
        // throw.
        assertThrows(IOException.class, () -> BackupArchive.restore(zip, root, empty, new File(home, "staging")));
        // Nothing may be moved into the target when any attachment fails its check.
        assertEquals(0, empty.list().length);
    }

    @Test public void keysOutsideThePlainFileNameFormAreRefused() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        assertThrows(IOException.class, () -> AttachmentFiles.resolve(home, "../x"));
        assertThrows(IOException.class, () -> AttachmentFiles.resolve(home, "a/b.jpg"));
        JSONObject root = store(home, "a_1.mp4", new byte[]{1, 2});
        // Record 1 is the deleted r2; its stated size of 3 against a 2-byte file is still refused,
        // so deleted records are checked as well.
        root.getJSONArray("records").getJSONObject(1).getJSONArray("attachments").getJSONObject(0).put("bytes", 3);
        assertThrows(IOException.class, () -> AttachmentFiles.collect(root));
        // The size now matches but the hash does not, and collect still refuses it.
        root.getJSONArray("records").getJSONObject(1).getJSONArray("attachments").getJSONObject(0).put("bytes", 2).put("sha256", "abc");
        assertThrows(IOException.class, () -> AttachmentFiles.collect(root));
    }

    @Test public void providerReadsAttachmentsAndWritesOnlyCaptureFiles() throws Exception {
        Files.write(new File(AttachmentProvider.folder(context), "a_1.jpg").toPath(), new byte[]{7, 8, 9});
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(AttachmentProvider.uri("a_1.jpg"))) {
            assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(AttachmentProvider.uri("a_1.jpg")));
        // An ordinary attachment name such as a_1.jpg cannot be opened for writing.
        assertThrows(IOException.class, () -> resolver.openOutputStream(AttachmentProvider.uri("a_1.jpg")));
        // A capture name is c_ followed by 32 hex digits and an extension; the file must exist
        // before the provider will open it for writing.
        String capture = "c_0123456789abcdef0123456789abcdef.mp4";
        assertTrue(new File(AttachmentProvider.folder(context), capture).createNewFile());
        try (var out = resolver.openOutputStream(AttachmentProvider.uri(capture))) { out.write(5); }
        // The file was created empty, so a length of 1 shows the single written byte landed in it.
        assertEquals(1, new File(AttachmentProvider.folder(context), capture).length());
    }
}
