/*
 * Indexes the attachments that the store's records point to, and checks attachment files on disk
 * against that index. collect walks every records[i].attachments[j] entry and checks each one: the
 * key must pass the file-name pattern in name, sha256 must be 64 lowercase hex digits, and bytes
 * must be at least zero. Entries are gathered by key. resolve turns a checked key into a file
 * inside a given folder. verify then compares that file's length and the digest from sha256 with
 * the entry.
 */
package cn.cynerio.shiji;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 附件文件索引：收集记录中的附件、校验文件名、大小和 SHA-256。 */
public final class AttachmentFiles {
    private AttachmentFiles() {}

    /**
     * Every attachment of every record, recycle-bin and archived ones included, keyed by its file
     * name in record order. One key listed twice must describe the same file.
     */
    public static LinkedHashMap<String, JSONObject> collect(JSONObject root) throws Exception {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        JSONArray records = root.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            // A record with no attachments array is skipped, but getJSONObject throws if a record
            // itself is not an object.
            JSONArray media = records.getJSONObject(i).optJSONArray("attachments");
            if (media == null) continue;
            for (int j = 0; j < media.length(); j++) {
                JSONObject item = media.getJSONObject(j);
                String key = item.optString("key");
                // The return value is unused; the call is here for its throw, so every key in the
                // result matches the name pattern.
                name(key);
                // The -1 default makes a missing bytes field fail, and uppercase hex fails the
                // pattern.
                if (!item.optString("sha256").matches("[0-9a-f]{64}") || item.optLong("bytes", -1) < 0)
                    throw new IOException("附件索引无效：" + item.optString("name"));
                // A repeated key keeps the first entry; later ones must agree on bytes and sha256
                // only, so their names may differ.
                JSONObject known = result.get(key);
                if (known == null) result.put(key, item);
                else if (known.optLong("bytes") != item.optLong("bytes") || !known.optString("sha256").equals(item.optString("sha256")))
                    throw new IOException("附件索引冲突：" + item.optString("name"));
            }
        }
        return result;
    }

    /**
     * The pattern allows exactly one dot: "a_1.jpg" passes, while "a.b.jpg", "../a.jpg" and "a"
     * are rejected.
     */
    private static String name(String key) throws IOException {
        // One plain file name with one extension: no separator and no "..".
        if (key == null || !key.matches("[a-zA-Z0-9_-]{1,100}\\.[a-zA-Z0-9]{1,10}")) throw new IOException("附件文件名无效");
        return key;
    }

    public static File resolve(File dir, String key) throws IOException {
        return new File(dir, name(key));
    }

    public static void verify(File file, JSONObject info) throws IOException {
        // Because of short-circuiting, the file is hashed only when it exists and its length
        // already matches.
        if (!file.isFile() || file.length() != info.optLong("bytes", -1) || !sha256(file).equals(info.optString("sha256")))
            throw new IOException("附件文件与记录不符：" + info.optString("name"));
    }

    public static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives the
            // 64-character form that collect requires.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // The checked algorithm error is wrapped so that the method only declares IOException.
            throw new IOException(e);
        }
    }
}
