/*
 * Tests download bookkeeping and background work under Robolectric. DownloadStore keeps one
 * pending URI and path and a history merged by downloadId. AudioRemuxer copies only the audio
 * track, using ShadowMediaExtractor tracks registered against a file path. The last two tests
 * drive VideoDownloadService: one polls until the service stops running and then reads its error
 * snapshot, and one checks that a cancel with nothing running stops the service.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void pendingIsClearedAndHistoryMergesByDownloadId() throws Exception {
        // An empty path is stored alongside the URI; clearPending must reset both to "".
        DownloadStore.pending(context, "content://media/external/video/media/5", "");
        assertEquals("content://media/external/video/media/5", DownloadStore.pendingUri(context));
        DownloadStore.clearPending(context);
        assertEquals("", DownloadStore.pendingUri(context));
        assertEquals("", DownloadStore.pendingPath(context));

        // The second merge replaces d_1 in place, skips a string that is not an object, and
        // appends d_2, so the history ends as d_1 then d_2.
        DownloadStore.merge(context, new JSONArray().put(new JSONObject().put("downloadId", "d_1").put("title", "旧")));
        DownloadStore.merge(context, new JSONArray().put(new JSONObject().put("downloadId", "d_1").put("title", "新"))
                .put("不是对象").put(new JSONObject().put("downloadId", "d_2")));
        JSONArray history = DownloadStore.history(context);
        assertEquals(2, history.length());
        assertEquals("新", history.getJSONObject(0).getString("title"));
        assertEquals("d_2", history.getJSONObject(1).getString("downloadId"));
    }

    /**
     * Builds a track format that carries only a MIME type, which is enough to tell audio from
     * video.
     */
    private static MediaFormat format(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return format;
    }

    @Test public void audioExtractionCopiesOnlyTheAudioSamples() throws Exception {
        // The shadow extractor serves tracks registered against the data source for this path, so
        // in.mp4 never needs to exist on disk.
        File dir = Files.createTempDirectory("remux").toFile(), source = new File(dir, "in.mp4"), destination = new File(dir, "out.m4a");
        DataSource data = DataSource.toDataSource(source.getAbsolutePath());
        ShadowMediaExtractor.addTrack(data, format("video/avc"), new byte[]{9, 9, 9, 9});
        ShadowMediaExtractor.addTrack(data, format("audio/mp4a-latm"), new byte[]{1, 2, 3});
        // A one-element array lets the lambda count progress calls.
        int[] samples = {0};
        AudioRemuxer.extract(source, destination, (time, total) -> samples[0]++);
        assertTrue(samples[0] > 0);
        // Only the audio track's sample bytes reach the output; the video bytes 9,9,9,9 are left
        // out.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(destination.toPath()));

        File silent = new File(dir, "silent.mp4"), nothing = new File(dir, "none.m4a");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getAbsolutePath()), format("video/avc"), new byte[]{9});
        assertTrue(nothing.createNewFile());
        // With only a video track, extraction fails with a message that names 音轨.
        IOException error = assertThrows(IOException.class, () -> AudioRemuxer.extract(silent, nothing, (time, total) -> {}));
        assertTrue(error.getMessage().contains("音轨"));
        // The destination was created beforehand, and a failed extraction must remove it.
        assertFalse(nothing.exists());
    }

    @Test public void sharedTextWithoutALinkEndsInAnError() throws Exception {
        Intent start = new Intent(context, VideoDownloadService.class).putExtra("share", "今天天气不错").putExtra("kind", "video");
        Robolectric.buildService(VideoDownloadService.class, start).create().startCommand(0, 1);
        // Polls for at most 400 × 25 ms = 10 s while the service's worker is still running.
        for (int i = 0; i < 400 && VideoDownloadService.running(); i++) Thread.sleep(25);
        JSONObject state = VideoDownloadService.snapshot(context);
        assertEquals("error", state.getString("status"));
        assertTrue(state.getString("message").contains("视频链接"));
    }

    @Test public void cancelWhileNothingRunsStopsTheService() {
        // The CANCEL action with no download in progress makes the service stop itself.
        VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class,
                new Intent(VideoDownloadService.CANCEL)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
