/*
 * Restores backup attachments in two passes: the first extracts each JSON-listed attachment
 * missing from attachmentDir into staging and verifies it, and the second moves the staged copies
 * into place. Attachments already present are verified instead. On failure, files moved so far are
 * deleted, and staging is emptied and removed either way.
 */
package cn.cynerio.shiji;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** Restores attachments from a backup ZIP. Each missing file is staged and verified before being moved into place; files already moved are deleted again on failure. */
public final class BackupArchive {
    public static List<File> restore(File zip, JSONObject root, File attachmentDir, File staging) throws Exception {
        LinkedHashMap<String, JSONObject> expected = AttachmentFiles.collect(root);
        attachmentDir.mkdirs();
        staging.mkdirs();
        ArrayList<File> restored = new ArrayList<>();
        // A null zip works only while every listed attachment already exists locally; the first
        // missing one throws an IOException.
        ZipFile zf = zip == null ? null : new ZipFile(zip);
        try {
            for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
                String rel = entry.getKey();
                JSONObject info = entry.getValue();
                File target = AttachmentFiles.resolve(attachmentDir, rel);
                if (target.exists()) { AttachmentFiles.verify(target, info); continue; }
                if (zf == null) throw new IOException("JSON 中的附件文件未在本机找到，请导入包含附件的完整 ZIP 备份");
                ZipEntry ze = zf.getEntry("attachments/" + rel);
                if (ze == null || ze.isDirectory()) throw new IOException("备份缺少附件：" + info.optString("name"));
                File tmp = AttachmentFiles.resolve(staging, rel);
                try (InputStream in = zf.getInputStream(ze); OutputStream out = new FileOutputStream(tmp)) {
                    long total = 0, limit = info.optLong("bytes"); byte[] buffer = new byte[65536]; int read;
                    // Copying aborts once the running total passes the recorded size or 262144000
                    // bytes (250 MiB), so a 1000-byte record fails on the read that brings the
                    // total to 1001 or more.
                    while ((read = in.read(buffer)) != -1) { total += read; if (total > limit || total > 262144000L) throw new IOException("附件大小与记录不符"); out.write(buffer, 0, read); }
                }
                AttachmentFiles.verify(tmp, info);
            }
            // Nothing reaches attachmentDir until every missing attachment has been staged and
            // verified.
            for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
                File tmp = AttachmentFiles.resolve(staging, entry.getKey());
                if (!tmp.exists()) continue;
                File target = AttachmentFiles.resolve(attachmentDir, entry.getKey());
                // The target may have appeared since the first pass; its staged copy is then left
                // for the finally cleanup.
                if (target.exists()) { AttachmentFiles.verify(target, entry.getValue()); continue; }
                if (!tmp.renameTo(target)) throw new IOException("无法还原附件，请检查剩余空间");
                restored.add(target);
            }
            return restored;
        } catch (Exception failure) {
            // Only targets moved by this call are removed, so attachments that existed beforehand
            // stay.
            for (File f : restored) f.delete();
            throw failure;
        } finally {
            if (zf != null) zf.close();
            File[] tmps = staging.listFiles(); if (tmps != null) for (File f : tmps) f.delete(); staging.delete();
        }
    }
}
