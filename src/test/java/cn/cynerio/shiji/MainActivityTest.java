/*
 * Tests MainActivity through the JavaScript bridge that its WebView exposes as "shiji". start
 * builds the activity for each test and takes the WebView and the bridge from it. await lets work
 * on the activity's executor post results back to the main looper. The tests cover store saving,
 * drafts and picked attachments, dice, notification intents and backup import. For imports,
 * importFile seeds a local store, answers the document picker with a file URI, and waits for the
 * result toast; importBackup first exports a backup from a separate folder.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is the object registered with the WebView under the name "shiji".
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("shiji");
    }

    /** Runs the main looper until the condition holds; work on the activity's executor posts back to it. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 400 × 25 ms = 10 s; running the main looper after each sleep lets
        // callbacks posted by background work reach the condition.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("timed out");
    }

    @Test public void startsAndLoadsThePage() {
        // The page comes from the app's assets.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
    }

    @Test public void notificationExtrasReachThePage() {
        activity.onNewIntent(new Intent().putExtra("recordId", "r\"1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The ID is written into the script as a quoted JSON string, so its quote comes out
        // escaped, and the call runs only if the page defines openRecord.
        assertEquals("window.openRecord&&window.openRecord(\"r\\\"1\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void storeSavesAndRefusesDataWithoutRecords() throws Exception {
        // Before any save, the store reads as the empty string.
        assertEquals("", MainActivity.readStore(activity));
        String json = "{\"records\":[{\"id\":\"r1\",\"title\":\"交电费\"}],\"settings\":{\"reminders\":true}}";
        assertEquals("ok", bridge.save(json));
        assertEquals(json, MainActivity.readStore(activity));
        // JSON with no records array is not accepted, and the store saved before it stays
        // unchanged.
        assertNotEquals("ok", bridge.save("{\"settings\":{}}"));
        assertEquals(json, bridge.load());
    }

    @Test public void pickedImageBecomesAnAttachmentOfTheDraft() throws Exception {
        // A stashed draft with ID r1 must exist, since the picked image is queued for the draft it
        // belongs to.
        assertEquals("ok", bridge.stash("{\"id\":\"r1\",\"title\":\"草稿\"}"));
        // The JPEG is placed in the provider's folder so that the provider URI handed back below
        // resolves to it.
        File picked = new File(AttachmentProvider.folder(activity), "a_picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        bridge.pick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(AttachmentProvider.uri("a_picked.jpg")));
        JSONArray[] got = {new JSONArray()};
        // consume removes what it returns, so polling keeps the first non-empty answer and the
        // later consume sees [].
        await(() -> { try { got[0] = new JSONArray(bridge.consume("r1")); } catch (Exception e) { throw new AssertionError(e); } return got[0].length() > 0; });
        assertEquals(1, got[0].length());
        JSONObject item = got[0].getJSONObject(0);
        assertEquals("image", item.getString("type"));
        assertEquals("a_picked.jpg", item.getString("name"));
        // The saved copy must match the size and hash in the returned item, found under its key.
        AttachmentFiles.verify(new File(AttachmentProvider.folder(activity), item.getString("key")), item);
        assertEquals("[]", bridge.consume("r1"));
    }

    @Test public void draftsAreKeptAndClearedOnePerDraft() {
        // A draft without an ID, or with a path-like ID, is refused with 草稿无效 and is not stored.
        assertEquals("草稿无效", bridge.stash("{\"title\":\"无编号\"}"));
        assertEquals("草稿无效", bridge.stash("{\"id\":\"../x\"}"));
        assertEquals("", bridge.readDraft());
        String draft = "{\"id\":\"r2\",\"title\":\"草稿\"}";
        assertEquals("ok", bridge.stash(draft));
        assertEquals(draft, bridge.readDraft());
        // The pending attachments are written straight into preferences, one for r2 and one for
        // r3, to check that clearDraft drops only the current draft's attachment.
        activity.getSharedPreferences("media-draft", Activity.MODE_PRIVATE).edit().putString("pending",
                "[{\"draftId\":\"r2\",\"attachment\":{\"key\":\"a.jpg\"}},{\"draftId\":\"r3\",\"attachment\":{\"key\":\"b.jpg\"}}]").commit();
        bridge.clearDraft();
        assertEquals("", bridge.readDraft());
        assertEquals("[]", bridge.consume("r2"));
        assertTrue(bridge.consume("r3").contains("b.jpg"));
    }

    @Test public void drawGivesDiceValuesAndShowsARefusal() throws Exception {
        JSONArray values = new JSONObject(bridge.draw("dice", 3)).getJSONArray("values");
        assertEquals(3, values.length());
        for (int i = 0; i < 3; i++) assertTrue(values.getInt(i) >= 1 && values.getInt(i) <= 6);
        // An unknown kind returns "" and shows a toast instead of throwing.
        assertEquals("", bridge.draw("cube", 1));
        assertEquals("未知随机工具", ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject record(String id, String title, String updatedAt) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("updatedAt", updatedAt);
    }

    /** Exports another phone's store holding r1 (newer, with an attachment) and imports it here. */
    private String importBackup(boolean changeAttachment) throws Exception {
        // The other phone's files live in their own folder, so the imported attachment reaches
        // this app only through the ZIP.
        File other = Files.createTempDirectory("other").toFile();
        byte[] bytes = "照片内容".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(other, "a_1.jpg").toPath(), bytes);
        JSONObject attachment = new JSONObject().put("key", "a_1.jpg").put("name", "照片.jpg").put("type", "image")
                .put("bytes", bytes.length).put("sha256", AttachmentFiles.sha256(new File(other, "a_1.jpg")));
        JSONObject backup = new JSONObject().put("records", new JSONArray()
                .put(record("r1", "新", "2026-02-01T00:00:00Z").put("attachments", new JSONArray().put(attachment))))
                .put("randomHistory", new JSONArray().put(new JSONObject().put("id", "x1").put("kind", "coin").put("values", new JSONArray().put(1))));
        File zip = new File(other, "backup.zip");
        BackupExporter.write(zip, backup, other);
        // Damaging the attachment entry after export makes its hash stop matching the record.
        if (changeAttachment) AttachmentsTest.changeEntry(zip, "attachments/a_1.jpg");
        return importFile(zip);
    }

    /** Saves a store holding r1 (older) and r2, then imports the file as the picker hands it back. */
    private String importFile(File file) throws Exception {
        // The local r1 is a month older than the backup's r1, and r2 exists only here.
        bridge.save(new JSONObject().put("records", new JSONArray().put(record("r1", "旧", "2026-01-01T00:00:00Z"))
                .put(record("r2", "本机", "2026-01-01T00:00:00Z"))).toString());
        bridge.importBackup();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The old toast is cleared so await waits for the toast from this import.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void importKeepsTheNewerRecordAndTheLocalOne() throws Exception {
        // The backup's newer r1 replaces the local one and the local-only r2 is kept after it; the
        // random history and the attachment come along.
        assertEquals("备份已导入", importBackup(false));
        JSONObject store = new JSONObject(MainActivity.readStore(activity));
        JSONArray records = store.getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals("新", records.getJSONObject(0).getString("title"));
        assertEquals("本机", records.getJSONObject(1).getString("title"));
        assertEquals(1, store.getJSONArray("randomHistory").length());
        AttachmentFiles.verify(new File(AttachmentProvider.folder(activity), "a_1.jpg"),
                records.getJSONObject(0).getJSONArray("attachments").getJSONObject(0));
    }

    @Test public void importWithAChangedAttachmentLeavesTheStore() throws Exception {
        // A failed attachment check aborts the whole import: the old r1 stays and no attachment
        // file is left behind.
        String message = importBackup(true);
        assertNotEquals("备份已导入", message);
        JSONArray records = new JSONObject(MainActivity.readStore(activity)).getJSONArray("records");
        assertEquals("旧", records.getJSONObject(0).getString("title"));
        assertFalse(new File(AttachmentProvider.folder(activity), "a_1.jpg").exists());
    }

    @Test public void importOfATextFileSaysSoInChineseAndLeavesTheStore() throws Exception {
        File text = Files.createTempFile("note", ".txt").toFile();
        Files.write(text.toPath(), "随便一段文字".getBytes(StandardCharsets.UTF_8));
        // A file that is not a backup gives the general failure message and changes nothing.
        assertEquals("导入失败，请检查备份文件", importFile(text));
        JSONArray records = new JSONObject(MainActivity.readStore(activity)).getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals("旧", records.getJSONObject(0).getString("title"));
    }
}
