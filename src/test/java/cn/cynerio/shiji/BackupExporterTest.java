/*
 * Tests the backup export that has no attachment folder. It builds a store of records in every
 * status and with every optional field, exports it to a temporary ZIP, and reads back each entry.
 * The checks cover the order of entries, decoded images, the Markdown rendering with its escapes
 * and labels, and the spreadsheet-safe CSV. A second test checks that empty histories add no files
 * and that a record ID containing a path is refused.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupExporterTest {
    /**
     * Uses the two-argument write, which takes no attachment folder.
     */
    private static File export(JSONObject backup) throws Exception {
        File zip = Files.createTempFile("backup", ".zip").toFile();
        BackupExporter.write(zip, backup);
        return zip;
    }

    /**
     * Reads an entry as UTF-8 text; the Markdown and CSV checks below rely on that decoding.
     */
    private static String entry(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * The category "plans" is the one the Markdown shows as 计划待办.
     */
    private static JSONObject record(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("category", "plans");
    }

    @Test public void exportWritesEveryReadableForm() throws Exception {
        // One record holds every awkward case: Markdown-special characters in the title, content
        // that starts with = and holds quotes, all three status flags, steps with blank lines,
        // lunar birthday fields, a checked step and an inline data-URI image.
        JSONObject first = record("r1").put("title", "a<b_[x]").put("content", "=SUM(A1) 说 \"好\"")
                .put("deleted", true).put("archived", true).put("done", true)
                .put("fields", new JSONObject().put("steps", "买票\n\n  \n订酒店\n出发").put("calendarMode", "lunar")
                        .put("lunarMonth", 8).put("lunarDay", 15))
                .put("checks", new JSONArray().put(1))
                .put("images", new JSONArray().put("data:image/png;base64,AAEC"));
        // r2 to r4 set fewer flags in turn, so the status labels below show the order of
        // precedence: deleted, then archived, then done, then in use.
        JSONObject backup = new JSONObject().put("records", new JSONArray().put(first)
                .put(record("r2").put("archived", true).put("done", true)).put(record("r3").put("done", true)).put(record("r4")))
                .put("randomHistory", new JSONArray().put(new JSONObject().put("id", "x1").put("kind", "dice").put("values", new JSONArray().put(3).put(5))))
                .put("downloadHistory", new JSONArray().put(new JSONObject().put("downloadId", "d_1").put("title", "猫")));
        try (ZipFile zip = new ZipFile(export(backup))) {
            List<String> names = new ArrayList<>();
            Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
            // The exact list fixes the order of entries; the random-history and download files are
            // present because their arrays are not empty.
            assertEquals(List.of("backup.json", "images/r1-1.png", "random-history.csv", "视频下载来源.md", "downloads.csv",
                    "全部记录.md", "records.csv", "README.txt"), names);
            // The data URI is written out as a real file, named after the record ID and its
            // 1-based position, with the extension taken from the MIME type.
            try (InputStream in = zip.getInputStream(zip.getEntry("images/r1-1.png"))) { assertArrayEquals(new byte[]{0, 1, 2}, in.readAllBytes()); }

            String md = entry(zip, "全部记录.md");
            // < becomes an HTML entity, while _, [ and ] get backslashes, so the title renders as
            // written.
            assertTrue(md.contains("## a&lt;b\\_\\[x\\]"));
            assertTrue(md.contains("状态：回收站"));
            assertTrue(md.contains("## r2\n\n分类：计划待办 · 状态：已归档"));
            assertTrue(md.contains("## r3\n\n分类：计划待办 · 状态：已完成"));
            assertTrue(md.contains("## r4\n\n分类：计划待办 · 状态：使用中"));
            // Empty and whitespace-only step lines are dropped before numbering, so checks [1]
            // marks the second remaining step, 订酒店.
            assertTrue(md.contains("- [ ] 买票\n- [x] 订酒店\n- [ ] 出发\n"));
            assertTrue(md.contains("生日历法：农历 八月十五"));
            // The completed-dates line appears as [] when the field is absent, and nothing prints
            // "null".
            assertTrue(md.contains("重复事项已完成日期：[]"));
            assertFalse(md.contains("null"));

            String csv = entry(zip, "records.csv");
            // The CSV starts with a UTF-8 BOM before the header.
            assertTrue(csv.startsWith("\uFEFFID,标题,"));
            // Content that starts with = gets a leading apostrophe so spreadsheets don't treat it
            // as a formula, and inner quotes are doubled.
            assertTrue(csv.contains(",\"'=SUM(A1) 说 \"\"好\"\"\","));
            // The images column holds the exported paths as a JSON array, with org.json's escaped
            // slash, inside one quoted cell.
            assertTrue(csv.contains("\"[\"\"images\\/r1-1.png\"\"]\""));
            // The third column is the count of values, 2 for [3,5].
            assertTrue(entry(zip, "random-history.csv").contains("\"x1\",\"dice\",\"2\",\"[3,5]\""));
        }
    }

    /**
     * Empty history arrays add neither the random-history CSV nor the download CSV or Markdown; an
     * ID with ../ stops the export with a fixed message.
     */
    @Test public void emptyHistoriesAreLeftOutAndBadIdsRefused() throws Exception {
        try (ZipFile zip = new ZipFile(export(new JSONObject().put("records", new JSONArray().put(record("r1")))
                .put("randomHistory", new JSONArray()).put("downloadHistory", new JSONArray())))) {
            assertNull(zip.getEntry("random-history.csv"));
            assertNull(zip.getEntry("downloads.csv"));
            assertNull(zip.getEntry("视频下载来源.md"));
        }
        IOException error = assertThrows(IOException.class, () -> export(new JSONObject().put("records", new JSONArray().put(record("../r1")))));
        assertEquals("记录 ID 无效", error.getMessage());
    }
}
