/*
 * Hosts the app's WebView page and the Java side behind its "shiji" bridge. Records live in
 * filesDir/store.json, written with AtomicFile and read at most LIMIT bytes. Backup export and
 * import start from bridge calls that open the system document pickers. Their results reach
 * onActivityResult, where MediaAttachments gets the first look. The work then runs on the single
 * io thread: export writes a ZIP to the cache and copies it to the chosen document. Import copies
 * the file to the cache, reads backup.json or plain JSON, calls BackupArchive.restore, merges
 * records and download history into the stores, and tells the page. The host object sends toasts
 * and scripts to the UI thread.
 */
package cn.cynerio.shiji;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AtomicFile;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's one screen: a WebView page that reaches the Java side through the "shiji" bridge. */
public class MainActivity extends Activity {
    /**
     * Request codes for the backup pickers; onActivityResult handles them only after media.result
     * has declined the result.
     */
    private static final int EXPORT = 301, IMPORT = 302;
    /** The same 65 MB cap that drafts use. */
    static final int LIMIT = 65 * 1024 * 1024;
    /**
     * One thread, so export, import and the reminder checks queued here run one at a time, in the
     * order submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web;
    private MediaAttachments media;
    private MediaAttachments.Host host;

    /**
     * The limit is on the total. With a limit of 10, reads of 8 then 4 bytes throw because 12 >
     * 10, while exactly 10 is accepted.
     */
    static byte[] readLimited(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) != -1; ) {
            if (out.size() + read > limit) throw new IOException("文件过大，无法读取");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A resolver can return null instead of a stream, and that case is shown to the user with
        // this message.
        if (in == null || out == null) throw new IOException("无法打开所选文件");
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }

    private static AtomicFile store(Context context) { return new AtomicFile(new File(context.getFilesDir(), "store.json")); }

    /** The store as JSON text, or "" when nothing has been saved yet. */
    public static String readStore(Context context) throws IOException {
        AtomicFile file = store(context);
        // As with drafts, a ".bak" left by an interrupted write still counts; openRead restores it.
        if (!file.getBaseFile().isFile() && !new File(file.getBaseFile() + ".bak").isFile()) return "";
        // LIMIT is 65 * 1024 * 1024 = 68,157,440 bytes, so a larger store fails to load.
        try (InputStream in = file.openRead()) { return new String(readLimited(in, LIMIT), StandardCharsets.UTF_8); }
    }

    static void writeStore(Context context, JSONObject root) throws Exception {
        // getJSONArray throws when "records" is missing, so such a root is never written.
        root.getJSONArray("records");
        AtomicFile file = store(context);
        FileOutputStream out = file.startWrite();
        // finishWrite replaces the file in one step; on any error, failWrite drops the partial
        // file and the previous store stays.
        try { out.write(root.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); }
        catch (Exception e) { file.failWrite(out); throw e; }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Both methods post to the UI thread because their callers run on the io thread or the
        // bridge's thread.
        host = new MediaAttachments.Host() {
            @Override public void message(String text) { runOnUiThread(() -> Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show()); }
            @Override public void script(String code) { runOnUiThread(() -> web.evaluateJavascript(code, null)); }
        };
        media = new MediaAttachments(this, io, host);
        web.addJavascriptInterface(new Bridge(), "shiji");
        // The notification extras are handed to the page once it has loaded.
        web.setWebViewClient(new WebViewClient() {
            // handle runs after each load, once the page's functions exist; a reload hands the
            // same extras to the page again.
            @Override public void onPageFinished(WebView view, String url) { handle(getIntent()); }
        });
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        ReminderReceiver.createChannel(this);
        ReminderReceiver.schedule(this);
        VideoDownloadService.recover(this);
        // Android 13 and later require this runtime permission for notifications; the answer is
        // not handled here.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later onPageFinished see the newest intent, not the one that started
        // the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        String record = intent.getStringExtra("recordId");
        // quote turns the id into a JavaScript string literal, and the guard skips the call when
        // the page has no openRecord.
        if (record != null) host.script("window.openRecord&&window.openRecord(" + JSONObject.quote(record) + ")");
        if (intent.getBooleanExtra("openDownloads", false)) host.script("window.openDownloads&&window.openDownloads()");
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Results that media.result claims, cancelled pickers and results without a URI all end
        // here.
        if (media.result(request, code, data) || code != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == EXPORT) io.execute(() -> exportTo(uri));
        else if (request == IMPORT) io.execute(() -> importFrom(uri));
    }

    private void exportTo(Uri uri) {
        File temp = null;
        try {
            temp = File.createTempFile("backup-", ".zip", getCacheDir());
            String stored = readStore(this);
            // An empty store is exported as {"records":[]}.
            JSONObject root = stored.isEmpty() ? new JSONObject().put("records", new JSONArray()) : new JSONObject(stored);
            // Download history is stored under downloadHistory; merge skips that key, and
            // importFrom gives it to DownloadStore.merge.
            root.put("downloadHistory", DownloadStore.history(this));
            BackupExporter.write(temp, root, AttachmentProvider.folder(this));
            // "wt" truncates the chosen document, so no bytes of an older, longer file remain
            // after the copy.
            try (InputStream in = new FileInputStream(temp); OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { copy(in, out); }
            host.message("备份已导出");
        } catch (Exception e) {
            host.message(chinese(e, "导出失败，请重试"));
        } finally {
            // The temporary ZIP is deleted whether or not the export succeeded.
            if (temp != null) temp.delete();
        }
    }

    private void importFrom(Uri uri) {
        File temp = null;
        try {
            temp = File.createTempFile("import-", ".bak", getCacheDir());
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(temp)) { copy(in, out); }
            byte[] head = new byte[2];
            // A file shorter than 2 bytes leaves zeros in head, so it is read as JSON.
            try (InputStream in = new FileInputStream(temp)) { in.read(head); }
            // ZIP archives start with the bytes "PK"; anything else is parsed as plain backup
            // JSON.
            boolean zip = head[0] == 'P' && head[1] == 'K';
            JSONObject backup;
            if (zip) try (ZipFile file = new ZipFile(temp)) {
                ZipEntry entry = file.getEntry("backup.json");
                if (entry == null) throw new IOException("ZIP 中没有 backup.json，不是拾记备份");
                // LIMIT applies to the decompressed backup.json, not to the archive's size.
                try (InputStream in = file.getInputStream(entry)) { backup = new JSONObject(new String(readLimited(in, LIMIT), StandardCharsets.UTF_8)); }
            } else try (InputStream in = new FileInputStream(temp)) {
                backup = new JSONObject(new String(readLimited(in, LIMIT), StandardCharsets.UTF_8));
            }
            // The archive is passed only for a ZIP. Restore runs before the store is written, so a
            // throw here leaves the store unchanged.
            BackupArchive.restore(zip ? temp : null, backup, AttachmentProvider.folder(this), new File(getCacheDir(), "import-staging"));
            String stored = readStore(this);
            writeStore(this, merge(stored.isEmpty() ? new JSONObject() : new JSONObject(stored), backup));
            // Download history is merged into DownloadStore only after the store write has
            // succeeded.
            JSONArray downloads = backup.optJSONArray("downloadHistory");
            if (downloads != null) DownloadStore.merge(this, downloads);
            // The guard skips the call when the page has no onStoreChanged function.
            host.script("window.onStoreChanged&&window.onStoreChanged()");
            host.message("备份已导入");
        } catch (Exception e) {
            host.message(chinese(e, "导入失败，请检查备份文件"));
        } finally {
            if (temp != null) temp.delete();
        }
    }

    /**
     * The app's own Chinese message, or the fallback in place of none or a library's text: org.json's
     * messages are English even when they quote the file's Chinese text.
     */
    private static String chinese(Exception e, String fallback) {
        String message = e.getMessage();
        // (?s) lets the dot match line breaks, and the range is the CJK Unified Ideographs block.
        // IOException("文件过大，无法读取") is shown as written, while "Connection reset" and any
        // JSONException give the fallback.
        return e instanceof JSONException || message == null || !message.matches("(?s).*[\\u4e00-\\u9fff].*") ? fallback : message;
    }

    /**
     * Merges a backup into the store as BackupExporter's README.txt tells: records by id, the later
     * updatedAt kept, local-only records kept; randomHistory by id; the other top-level keys only
     * when the store had no records.
     */
    static JSONObject merge(JSONObject store, JSONObject backup) throws Exception {
        JSONArray local = store.optJSONArray("records");
        // With no local records, every backup key except downloadHistory and exportedAt is copied,
        // and records and randomHistory are then replaced by the merges below.
        if (local == null || local.length() == 0) for (Iterator<String> keys = backup.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("downloadHistory") && !key.equals("exportedAt")) store.put(key, backup.get(key));
        }
        // getJSONArray throws when the backup has no records array, so such a file is rejected.
        store.put("records", byId(local, backup.getJSONArray("records"), true));
        // newer is false, so for randomHistory the first entry for an id wins, and local entries
        // come first.
        store.put("randomHistory", byId(store.optJSONArray("randomHistory"), backup.optJSONArray("randomHistory"), false));
        return store;
    }

    private static JSONArray byId(JSONArray local, JSONArray incoming, boolean newer) {
        LinkedHashMap<String, JSONObject> all = new LinkedHashMap<>();
        // Local items go in first, so with equal updatedAt values the local record is kept.
        for (JSONArray list : new JSONArray[]{local, incoming}) if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // Items without an id all share the key "", so only one of them survives.
            JSONObject known = all.get(item.optString("id"));
            // && binds tighter than ||. Local [A at t1] with incoming [A at a later t2, B] gives
            // [A at t2, B], and A keeps its first position because a LinkedHashMap keeps the
            // original insertion order when a key is replaced.
            if (known == null || newer && updated(item) > updated(known)) all.put(item.optString("id"), item);
        }
        return new JSONArray(all.values());
    }

    private static long updated(JSONObject record) {
        // A missing or unparsable updatedAt counts as 0, so any entry with a parsable later time
        // replaces it.
        try { return Instant.parse(record.optString("updatedAt")).toEpochMilli(); } catch (Exception e) { return 0; }
    }

    /** The page's one bridge; each method hands on to the class that does the work. */
    final class Bridge {
        @JavascriptInterface public String load() {
            // A read error looks to the page like an empty store.
            try { return readStore(MainActivity.this); } catch (IOException e) { return ""; }
        }

        @JavascriptInterface public String save(String json) {
            // Text that does not parse, or a root without records, returns the same message as a
            // full disk.
            try { writeStore(MainActivity.this, new JSONObject(json)); }
            catch (Exception e) { return "保存失败：数据格式无效或空间不足"; }
            // Reminders are checked on the io thread, and only after a successful write.
            io.execute(() -> ReminderReceiver.check(MainActivity.this));
            return "ok";
        }

        /** The record's next due date as ISO text, "" when it has none. */
        @JavascriptInterface public String nextDate(String record) {
            try { return Objects.toString(ReminderReceiver.nextDate(new JSONObject(record), LocalDate.now()), ""); }
            catch (JSONException e) { return ""; }
        }

        @JavascriptInterface public String lunarToSolar(int year, int month, int day, boolean leap) {
            // A null from LunarDates.toSolar becomes "".
            return Objects.toString(LunarDates.toSolar(year, month, day, leap), "");
        }

        @JavascriptInterface public String stash(String json) { return media.stash(json); }
        @JavascriptInterface public String readDraft() { return media.readDraft(); }
        @JavascriptInterface public void clearDraft() { media.clearDraft(); }
        @JavascriptInterface public void choose(String type, String source) { media.choose(type, source); }
        @JavascriptInterface public void pick() { media.pick(); }
        @JavascriptInterface public String consume(String draft) { return media.consume(draft); }
        @JavascriptInterface public void open(String key) { media.open(key); }

        @JavascriptInterface public String draw(String kind, int count) {
            // An IllegalArgumentException's message is shown as a toast; other errors are silent,
            // and both cases return "".
            try { return RandomEngine.draw(kind, count).toString(); }
            catch (IllegalArgumentException e) { host.message(e.getMessage()); }
            catch (Exception ignored) {}
            return "";
        }

        @JavascriptInterface public void download(String share, String kind) {
            // The share text and kind go to the service as extras; the service then runs in the
            // foreground.
            startForegroundService(new Intent(MainActivity.this, VideoDownloadService.class).putExtra("share", share).putExtra("kind", kind));
        }

        @JavascriptInterface public void cancelDownload() { VideoDownloadService.cancel(); }
        @JavascriptInterface public String downloadState() { return VideoDownloadService.snapshot(MainActivity.this).toString(); }
        @JavascriptInterface public String downloads() { return DownloadStore.history(MainActivity.this).toString(); }

        @JavascriptInterface public void exportBackup() {
            // Bridge calls run off the UI thread, so the picker is started on it. The suggested
            // name ends with today's date in ISO form.
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "拾记备份-" + LocalDate.now() + ".zip"), EXPORT));
        }

        @JavascriptInterface public void importBackup() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/json"}), IMPORT));
        }
    }
}
