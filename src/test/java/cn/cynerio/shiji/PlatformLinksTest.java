/*
 * Tests how PlatformLinks picks and normalises a link from shared text and refuses home pages,
 * other ports, look-alike hosts and plain text. It also tests how TwitterResolver reads a
 * syndication answer. The video and answer helpers build a post with a photo and two videos, so
 * the checks can show which video is chosen, which MP4 variants are kept, and how they are
 * ordered.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlatformLinksTest {
    /**
     * The message is also passed as the assertion text, so a failure shows the message actually
     * produced.
     */
    private static void refused(String text, String message) {
        IOException error = assertThrows(IOException.class, () -> PlatformLinks.extract(text));
        assertTrue(error.getMessage(), error.getMessage().startsWith(message));
    }

    @Test public void sharedTextGivesTheFirstUsableLink() throws Exception {
        assertEquals("https://x.com/someone/status/1234567890123",
                PlatformLinks.extract("看看 http://twitter.com/someone/status/1234567890123?s=20 好看"));
        // The Bilibili part query ?p=1 is kept, while the #reply fragment and the closing bracket
        // are cut.
        assertEquals("https://www.bilibili.com/video/BV1xx411c7mD/?p=1",
                PlatformLinks.extract("【猫】 https://www.bilibili.com/video/BV1xx411c7mD/?p=1#reply)"));
        // Closing brackets that follow the URL are trimmed, and http is upgraded.
        assertEquals("https://youtu.be/dQw4w9WgXcQ", PlatformLinks.extract("http://youtu.be/dQw4w9WgXcQ]】"));
        assertEquals("youtube", PlatformLinks.platform("https://m.youtube.com/watch?v=dQw4w9WgXcQ"));
    }

    @Test public void homePagesOtherPortsUnknownHostsAndPlainTextAreRefused() {
        refused("https://www.youtube.com/", "请复制具体视频的分享链接");
        refused("https://www.youtube.com:8443/watch?v=1", "请使用公开平台的 HTTPS 分享链接");
        refused("https://evilyoutube.com/watch?v=1", "暂未接入这个平台");
        refused("今天没有链接", "没有找到可识别的视频链接");
    }

    /**
     * Each video lists an HLS playlist first, then MP4 variants at 1000, 2000, 3000… in the order
     * given.
     */
    private static JSONObject video(int index, String... urls) throws Exception {
        JSONArray variants = new JSONArray().put(new JSONObject().put("content_type", "application/x-mpegURL").put("url", "https://video.twimg.com/a.m3u8"));
        for (int i = 0; i < urls.length; i++)
            variants.put(new JSONObject().put("content_type", "video/mp4").put("bitrate", (i + 1) * 1000).put("url", urls[i]));
        return new JSONObject().put("type", "video").put("expanded_url", "https://x.com/someone/status/1234567890123/video/" + index)
                .put("video_info", new JSONObject().put("duration_millis", 8000).put("variants", variants))
                .put("original_info", new JSONObject().put("width", 1280).put("height", 720));
    }

    /**
     * The media list is a photo followed by two videos; the first video's third and best MP4 is
     * hosted off video.twimg.com.
     */
    private static String answer(String id) throws Exception {
        return new JSONObject().put("id_str", id).put("text", "好看 https://t.co/abc123")
                .put("user", new JSONObject().put("name", "某人").put("screen_name", "someone"))
                .put("mediaDetails", new JSONArray().put(new JSONObject().put("type", "photo"))
                        .put(video(1, "https://video.twimg.com/low.mp4", "https://video.twimg.com/high.mp4", "https://cdn.example.com/top.mp4"))
                        .put(video(2, "https://video.twimg.com/second.mp4"))).toString();
    }

    @Test public void syndicationAnswersGiveTheBestMp4OfTheAskedVideo() throws Exception {
        DouyinResolver.Info first = TwitterResolver.parse(answer("1234567890123"), "https://x.com/someone/status/1234567890123");
        // MP4s are sorted by bitrate, highest first; the 3000 variant on the other host is left
        // out, and the HLS playlist too.
        assertEquals(java.util.List.of("https://video.twimg.com/high.mp4", "https://video.twimg.com/low.mp4"), first.urls);
        // The t.co link is removed from the text to form the title, and count 2 counts videos
        // only.
        assertEquals("好看", first.title);
        assertEquals("某人", first.author);
        assertEquals(2, first.count);
        // A /video/2 suffix selects the second video, and the page keeps that suffix.
        DouyinResolver.Info second = TwitterResolver.parse(answer("1234567890123"), "https://x.com/someone/status/1234567890123/video/2");
        assertEquals(java.util.List.of("https://video.twimg.com/second.mp4"), second.urls);
        assertEquals("https://x.com/someone/status/1234567890123/video/2", second.page);
        assertEquals("x", second.json().getString("platform"));
        // An answer whose id_str differs from the asked status is refused.
        IOException error = assertThrows(IOException.class, () -> TwitterResolver.parse(answer("999999999"), "https://x.com/someone/status/1234567890123"));
        assertTrue(error.getMessage().startsWith("X 未返回对应的公开帖子"));
    }
}
