/*
 * Packs a backup JSON object into one ZIP archive. The archive holds a pretty-printed copy of the
 * backup with an export timestamp, a readable Markdown document, a CSV sheet, decoded inline
 * photos, copied attachment files, and optional random-history and download-history sheets. write
 * walks the records array once: it appends each record to the Markdown and CSV builders, and
 * writes that record's decoded photos straight into the open zip. Collected attachment files are
 * then resolved, verified and streamed. The accumulated Markdown and CSV texts are written near
 * the end. The helpers cat, fieldName, cell and md turn ids and keys into display labels and
 * escape text for CSV and Markdown.
 */
package cn.cynerio.shiji;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 全量备份导出：JSON 恢复文件、Markdown 阅读版、CSV 表格版、原始照片和各项设置。 */
public final class BackupExporter {
    /**
     * CAT_IDS and CAT_NAMES are parallel arrays, and cat pairs them by index, so both must keep
     * the same length and order when a category is added or moved.
     */
    private static final String[] CAT_IDS = {
            "memo", "tips", "movies", "plans", "places", "bills", "food", "sop", "birthdays"
    };
    private static final String[] CAT_NAMES = {
            "随手备忘", "经验资料", "待看影片", "计划待办", "物品位置",
            "缴费期限", "美食收藏", "制作 SOP", "生日纪念"
    };

    /**
     * Linear search over the ids. An unknown, empty or null id is returned unchanged: "bills"
     * yields its label, while "x" stays "x".
     */
    private static String cat(String id) {
        for (int i = 0; i < CAT_IDS.length; i++) if (CAT_IDS[i].equals(id)) return CAT_NAMES[i];
        return id;
    }

    /**
     * Maps template field keys to Markdown headings. Keys not listed, such as calendarMode, appear
     * under their raw key.
     */
    private static String fieldName(String key) {
        return switch (key) {
            case "scene" -> "适用场景";
            case "source" -> "来源 / 链接";
            case "platform" -> "观看平台";
            case "progress" -> "观看进度";
            case "steps" -> "操作步骤 / 行动清单";
            case "location" -> "具体位置";
            case "quantity" -> "数量 / 规格";
            case "amount" -> "金额（元）";
            case "account" -> "缴费渠道 / 账号备注";
            case "shop" -> "店名 / 地址";
            case "dishes" -> "推荐菜 / 人均";
            case "rating" -> "推荐程度";
            case "materials" -> "材料 / 工具";
            case "person" -> "人物 / 关系";
            default -> key;
        };
    }

    /**
     * Builds one quoted CSV field and is used for every column, numbers included. Null becomes "",
     * and inner quotes are doubled, so a"b gives "a""b". Because of the leading \s*, a remind
     * value of "-1" or a text like "  =x" also gets the quote prefix: "'-1".
     */
    private static String cell(String value) {
        String safe = value == null ? "" : value;
        // 以公式字符开头的文本加单引号，防止表格软件执行公式（多行文本同样处理）
        if (safe.matches("(?s)^[\\s]*[=+@-].*")) safe = "'" + safe;
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again. For example,
     * "a<b" becomes "a&lt;b" and "x_y" becomes "x\_y".
     */
    private static String md(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("[", "\\[").replace("]", "\\]").replace("#", "\\#")
                .replace("*", "\\*").replace("_", "\\_").replace("`", "\\`");
    }

    /**
     * Opens, fills and closes a single UTF-8 entry, so the next putNextEntry starts from a closed
     * entry.
     */
    private static void text(ZipOutputStream zip, String name, String value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Without a directory, any backup whose records reference attachment files fails with
     * IOException.
     */
    public static void write(File target, JSONObject backup) throws Exception {
        write(target, backup, null);
    }

    /**
     * The attachment check runs before the target file is opened, so a missing directory fails
     * without creating the ZIP.
     */
    public static void write(File target, JSONObject backup, File attachmentsDir) throws Exception {
        LinkedHashMap<String, JSONObject> attachments = AttachmentFiles.collect(backup);
        if (!attachments.isEmpty() && attachmentsDir == null) throw new IOException("缺少附件目录");
        // Parsing the serialized text yields a separate object, so adding exportedAt leaves the
        // caller's backup untouched.
        JSONObject data = new JSONObject(backup.toString());
        data.put("exportedAt", Instant.now().toString());
        // getJSONArray throws if records is absent, and this also happens before the target file
        // is opened.
        JSONArray records = backup.getJSONArray("records");
        StringBuilder markdown = new StringBuilder();
        markdown.append("# 拾记 · 全部生活记录\n\n")
                .append("导出时间：").append(Instant.now()).append("\n\n")
                .append("包含使用中、已完成、归档和回收站记录；照片在 images 文件夹。\n\n");
        // Starts with a UTF-8 BOM and uses CRLF row ends. Its 22 header columns must match the row
        // array built per record in both count and order.
        StringBuilder csv = new StringBuilder("\uFEFFID,标题,分类ID,分类,正文,模板字段JSON,标签JSON,日期,重复周期,提前提醒天数,置顶,归档,回收站,已完成,步骤勾选JSON,重复完成日期JSON,照片路径JSON,创建时间,修改时间,示例,历法,农历生日\r\n");

        try (var zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            text(zip, "backup.json", data.toString(2));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String id = record.getString("id");
                // The id becomes part of entry names such as images/<id>-1.png. It is limited to
                // 1–100 letters, digits, hyphens and underscores so names cannot contain slashes
                // or dots. One bad id aborts the whole export.
                if (!id.matches("[-a-zA-Z0-9_]{1,100}")) throw new IOException("记录 ID 无效");
                String category = record.optString("category");
                JSONArray images = record.optJSONArray("images");
                JSONArray media = record.optJSONArray("attachments");
                JSONArray imagePaths = new JSONArray();
                JSONArray tags = record.optJSONArray("tags");
                JSONObject fields = record.optJSONObject("fields");
                if (fields == null) fields = new JSONObject();
                // Precedence is deleted, then archived, then done. A record that is both deleted
                // and done shows only the recycle-bin status.
                String status = record.optBoolean("deleted") ? "回收站"
                        : record.optBoolean("archived") ? "已归档"
                        : record.optBoolean("done") ? "已完成" : "使用中";
                markdown.append("## ").append(md(record.optString("title"))).append("\n\n")
                        .append("分类：").append(cat(category))
                        .append(" · 状态：").append(status)
                        .append(record.optBoolean("pinned") ? " · 置顶" : "")
                        .append(record.optBoolean("demo") ? " · 示例" : "")
                        .append("\n\n");
                markdown.append("ID：").append(id).append("\n\n");
                // Tags are read one by one as plain text; join() would JSON-escape quotes and slashes.
                if (tags != null && tags.length() > 0) {
                    StringBuilder tagText = new StringBuilder();
                    for (int t = 0; t < tags.length(); t++) tagText.append(t > 0 ? " · " : "").append(tags.optString(t));
                    markdown.append("标签：").append(md(tagText.toString())).append("\n\n");
                }
                // The reminder line appears only for dated records, and remind falls back to 1
                // when the key is absent.
                if (!record.optString("date").isEmpty())
                    markdown.append("日期：").append(record.optString("date"))
                            .append(" · 重复：").append(record.optString("repeat"))
                            .append(" · 提前提醒：").append(record.optInt("remind", 1))
                            .append(" 天（-1 为关闭）\n\n");
                if (fields.optString("calendarMode").equals("lunar"))
                    markdown.append("生日历法：").append(LunarDates.label(fields)).append("\n\n");
                // Keys come in the order fields.keys() yields them. Fields with empty values get
                // no heading.
                Iterator<String> fieldKeys = fields.keys();
                while (fieldKeys.hasNext()) {
                    String key = fieldKeys.next();
                    String value = fields.optString(key);
                    if (value.isEmpty()) continue;
                    markdown.append("### ").append(fieldName(key)).append("\n\n");
                    // Blank lines are skipped without consuming an index, so checks hold positions
                    // among non-blank lines only. For "a\n\nb" with checks [1], "b" is ticked and
                    // "a" is not.
                    if (key.equals("steps")) {
                        JSONArray checks = record.optJSONArray("checks");
                        Set<Integer> done = new HashSet<>();
                        // optInt yields 0 for entries that are not numbers, which would tick the
                        // first step.
                        if (checks != null) for (int c = 0; c < checks.length(); c++)
                            done.add(checks.optInt(c));
                        int stepIndex = 0;
                        for (String line : value.split("\n")) {
                            if (line.trim().isEmpty()) continue;
                            markdown.append(done.contains(stepIndex) ? "- [x] " : "- [ ] ")
                                    .append(md(line)).append("\n");
                            stepIndex++;
                        }
                        markdown.append("\n");
                    } else {
                        markdown.append(md(value)).append("\n\n");
                    }
                }
                if (!record.optString("content").isEmpty())
                    markdown.append("### 补充记录\n\n").append(md(record.optString("content"))).append("\n\n");
                // Legacy photos are data URLs. Entries without a comma are skipped and left out of
                // imagePaths. Numbering follows the array position, so if images[0] lacks a comma
                // and images[1] is PNG, the file is images/<id>-2.png.
                if (images != null) {
                    for (int image = 0; image < images.length(); image++) {
                        String data64 = images.getString(image);
                        int comma = data64.indexOf(',');
                        if (comma < 0) continue;
                        // Only the png and webp prefixes are recognised, and any other MIME type
                        // is stored with .jpg.
                        String extension = data64.startsWith("data:image/png") ? ".png"
                                : data64.startsWith("data:image/webp") ? ".webp" : ".jpg";
                        String entry = "images/" + id + "-" + (image + 1) + extension;
                        imagePaths.put(entry);
                        zip.putNextEntry(new ZipEntry(entry));
                        zip.write(Base64.decode(data64.substring(comma + 1), Base64.DEFAULT));
                        zip.closeEntry();
                        markdown.append("![附件照片 ").append(image + 1).append("](").append(entry).append(")\n\n");
                    }
                }
                // Only links and CSV paths are produced here. The attachment bytes are written
                // later from the map returned by collect. Any type other than "image" is labelled
                // as video.
                if (media != null) {
                    for (int item = 0; item < media.length(); item++) {
                        JSONObject attachment = media.getJSONObject(item);
                        String entry = "attachments/" + attachment.getString("key");
                        imagePaths.put(entry);
                        boolean image = "image".equals(attachment.optString("type"));
                        markdown.append(image ? "![" : "[视频：")
                                .append(md(attachment.optString("name"))).append("](")
                                .append(entry).append(")\n\n");
                    }
                }
                // A missing completedDates is written as "[]", as in the CSV column.
                markdown.append("重复事项已完成日期：").append(record.optJSONArray("completedDates") == null ? "[]" : record.optJSONArray("completedDates"))
                        .append("\n\n创建：").append(record.optString("createdAt"))
                        .append(" · 更新：").append(record.optString("updatedAt")).append("\n\n---\n\n");

                // Column order must stay in step with the CSV header. Missing tags, checks and
                // completedDates are written as "[]" so each JSON column always parses.
                String[] row = {
                        id, record.optString("title"), category, cat(category), record.optString("content"),
                        fields.toString(), tags == null ? "[]" : tags.toString(), record.optString("date"),
                        record.optString("repeat"), String.valueOf(record.optInt("remind", 1)),
                        String.valueOf(record.optBoolean("pinned")), String.valueOf(record.optBoolean("archived")),
                        String.valueOf(record.optBoolean("deleted")), String.valueOf(record.optBoolean("done")),
                        record.optJSONArray("checks") == null ? "[]" : record.getJSONArray("checks").toString(),
                        record.optJSONArray("completedDates") == null ? "[]" : record.getJSONArray("completedDates").toString(),
                        imagePaths.toString(), record.optString("createdAt"), record.optString("updatedAt"),
                        String.valueOf(record.optBoolean("demo")),
                        fields.optString("calendarMode", "solar"),
                        fields.optString("calendarMode").equals("lunar") ? LunarDates.label(fields) : ""
                };
                for (int col = 0; col < row.length; col++) {
                    if (col > 0) csv.append(',');
                    csv.append(cell(row[col]));
                }
                csv.append("\r\n");
            }

            // Each file is verified before its entry is opened, so a failing check aborts the
            // export before a partial attachment entry is written. Contents are copied in 64 KiB
            // chunks.
            for (Map.Entry<String, JSONObject> attachment : attachments.entrySet()) {
                File source = AttachmentFiles.resolve(attachmentsDir, attachment.getKey());
                AttachmentFiles.verify(source, attachment.getValue());
                zip.putNextEntry(new ZipEntry("attachments/" + attachment.getKey()));
                try (InputStream input = new FileInputStream(source)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; )
                        zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }

            // The sheet is written only for a non-empty array. getJSONArray throws when an item
            // has no values. The count column is the array length, so values [3,5] give 2 and
            // "[3,5]".
            JSONArray randomHistory = backup.optJSONArray("randomHistory");
            if (randomHistory != null && randomHistory.length() > 0) {
                StringBuilder historyCsv = new StringBuilder("\uFEFF记录ID,工具,数量,结果JSON,时间\r\n");
                for (int j = 0; j < randomHistory.length(); j++) {
                    JSONObject item = randomHistory.getJSONObject(j);
                    historyCsv.append(cell(item.optString("id"))).append(',')
                            .append(cell(item.optString("kind"))).append(',')
                            .append(cell(String.valueOf(item.getJSONArray("values").length()))).append(',')
                            .append(cell(item.getJSONArray("values").toString())).append(',')
                            .append(cell(item.optString("at"))).append("\r\n");
                }
                text(zip, "random-history.csv", historyCsv.toString());
            }
            // The Markdown and CSV files are written only when at least one entry exists, and null
            // entries are skipped in both. Missing platform, kind, mediaIndex and mediaCount fall
            // back to the defaults shown. Numeric bytes or duration values come out in their
            // string form.
            JSONArray downloads = backup.optJSONArray("downloadHistory");
            if (downloads != null && downloads.length() > 0) {
                StringBuilder downloadMd = new StringBuilder("# 影音下载来源\n\n")
                        .append("本备份保留来源，不重复打包影音工具另存的 MP4 / M4A；更换手机时请同时迁移系统相册与 Music/拾记。\n\n");
                StringBuilder downloadCsv = new StringBuilder(
                        "\uFEFF下载ID,作品ID,标题,作者,来源链接,文件名,大小字节,时长毫秒,保存时间,平台,内容类型,媒体序号,视频数量\r\n");
                for (int j = 0; j < downloads.length(); j++) {
                    JSONObject item = downloads.optJSONObject(j);
                    if (item == null) continue;
                    downloadMd.append("## ").append(md(item.optString("title"))).append("\n\n")
                            .append("作者：").append(md(item.optString("author"))).append("\n\n")
                            .append("来源：").append(md(item.optString("shareUrl"))).append("\n\n")
                            .append("文件名：").append(md(item.optString("filename"))).append("\n\n")
                            .append("保存时间：").append(item.optString("savedAt")).append("\n\n");
                    String[] cells = {
                            item.optString("downloadId"), item.optString("id"), item.optString("title"),
                            item.optString("author"), item.optString("shareUrl"), item.optString("filename"),
                            item.optString("bytes"), item.optString("duration"), item.optString("savedAt"),
                            item.optString("platform", "douyin"), item.optString("kind", "video"),
                            item.optString("mediaIndex", "1"), item.optString("mediaCount", "1")
                    };
                    for (int col = 0; col < cells.length; col++) {
                        if (col > 0) downloadCsv.append(',');
                        downloadCsv.append(cell(cells[col]));
                    }
                    downloadCsv.append("\r\n");
                }
                text(zip, "视频下载来源.md", downloadMd.toString());
                text(zip, "downloads.csv", downloadCsv.toString());
            }

            // These builders are filled during the record loop, so they can only be written once
            // every record has been visited.
            text(zip, "全部记录.md", markdown.toString());
            text(zip, "records.csv", csv.toString());
            // Fixed help text describing the archive layout and restore rules. It is written last,
            // and its description of the files should be updated whenever an entry name or CSV
            // format above changes.
            text(zip, "README.txt", "拾记完整备份 v1\n\n"
                    + "backup.json：完整原始数据，含全部字段、步骤进度、旧版照片（Base64）、图片/视频附件索引、组件收藏、随机历史、设置、回收站。\n"
                    + "全部记录.md：方便阅读的 Markdown，照片使用 images/ 相对路径。\n"
                    + "records.csv：UTF-8 BOM 编码，可在 Excel、表格软件和脚本中读取；数组和模板字段用 JSON 保存。为避免表格软件执行公式，以 = + - @ 开头的文本会加英文单引号。\n"
                    + "images/：单独导出的旧版照片。\n"
                    + "attachments/：记录中添加的图片与视频文件。\n"
                    + "random-history.csv：骰子和硬币的历史结果。\n\n"
                    + "恢复：在拾记的「我的 → 导入备份」优先选择完整 ZIP，可一并恢复附件。单独 JSON 缺少附件文件时不能完整恢复。\n"
                    + "按 ID 合并，保留更新较晚的记录；不会因导入删除本机独有记录。已有资料时保留本机偏好；首次导入可恢复组件和工具设置。\n"
                    + "CSV / Markdown 用于跨软件阅读或迁移，不作为本 APP 的恢复格式。\n"
                    + "生日支持公历和农历；fields.calendarMode/lunarYear/lunarMonth/lunarDay/lunarLeap 保留农历原始日期，date 为对应公历日期；日期不含时区，创建与更新时间使用 ISO 8601。\n\n"
                    + "downloadHistory、视频下载来源.md、downloads.csv：视频/音频来源与下载历史；不包含影音工具另存到系统媒体库的下载文件，视频请随相册迁移。\n"
                    + "本文件包含全部个人记录（含回收站），请妥善保管。\n");
        }
    }
}
