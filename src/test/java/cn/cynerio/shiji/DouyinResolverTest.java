/*
 * Tests how a Douyin share text is resolved into video info by way of a fake fetcher, and how
 * shared text is reduced to a canonical link. The resolve helper serves a redirect for the short
 * link and a page from test resources for any other URL. It records every fetched URL and log
 * message in one list. Other tests cover pages with no video, X link detection, and the Http
 * opener, which refuses plain HTTP and hosts outside a given prefix.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DouyinResolverTest {
    /**
     * A share text with a code, the short link, an e-mail-like token and a date, so link
     * extraction must pick the URL out of noise.
     */
    private static final String SHARE = "7.43 复制打开抖音，看看【小橘的作品】猫咪晒太阳 https://v.douyin.com/iRNBho6u/ a@b.cn 02/13";

    /** Serves the short link's redirect target and the share page made for this test. */
    private static DouyinResolver.Info resolve(String page, List<String> asked) throws IOException {
        // The fetcher and the logger write into the same list, so its indexes count URLs and
        // messages in the order they happen.
        return DouyinResolver.resolve(SHARE, url -> {
            asked.add(url);
            if (url.startsWith("https://v.douyin.com/"))
                return new DouyinResolver.Page("https://www.iesdouyin.com/share/video/7301234567890123456/?region=CN", "");
            return new DouyinResolver.Page(url, page);
        }, message -> asked.add(message));
    }

    private static String page() throws IOException {
        try (InputStream in = DouyinResolverTest.class.getResourceAsStream("/douyin-share.html")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void shortLinkResolvesToTheVideoWithoutWatermark() throws Exception {
        List<String> asked = new ArrayList<>();
        DouyinResolver.Info info = resolve(page(), asked);
        assertEquals("7301234567890123456", info.id);
        assertEquals("猫咪晒太阳", info.title);
        assertEquals("小橘", info.author);
        // Only the play URL built from the page's video data is returned.
        assertEquals(List.of("https://aweme.snssdk.com/aweme/v1/play/?video_id=v0200abc&ratio=720p"), info.urls);
        assertEquals(15300, info.duration);
        assertEquals("douyin", info.json().getString("platform"));
        // The fourth item in asked is the canonical share page without its query string, so the
        // resolver fetches that clean URL after the redirect.
        assertEquals("https://www.iesdouyin.com/share/video/7301234567890123456/", asked.get(3));
    }

    @Test public void aPageWithoutVideoIsRefused() throws Exception {
        // Swapping the video object for an image list turns the page into an image post, which is
        // refused with a message that names 图文.
        String images = page().replaceAll("\"video\":\\{.*\\}\\}\\]", "\"images\":[{\"url_list\":[\"https://p3.douyinpic.com/1.jpg\"]}]}]");
        IOException error = assertThrows(IOException.class, () -> resolve(images, new ArrayList<>()));
        assertTrue(error.getMessage().contains("图文"));
        assertThrows(IOException.class, () -> resolve("<html>没有数据</html>", new ArrayList<>()));
    }

    @Test public void sharedTextGivesTheCanonicalLink() throws Exception {
        assertEquals("https://v.douyin.com/iRNBho6u/", PlatformLinks.extract(SHARE));
        assertEquals("https://www.douyin.com/video/7301234567890123456",
                PlatformLinks.extract("看这个 https://www.iesdouyin.com/share/video/7301234567890123456/?region=CN"));
        assertThrows(IOException.class, () -> PlatformLinks.extract("复制打开抖音，看看作品"));
        assertThrows(IOException.class, () -> PlatformLinks.extract("https://www.douyin.com/"));
    }

    @Test public void xLinksTakeTheXTransport() throws Exception {
        assertTrue(MediaResolver.isTwitter("https://x.com/someone/status/1234567890123"));
        assertFalse(MediaResolver.isTwitter(SHARE));
    }

    @Test public void httpRefusesPlainHttpBeforeConnecting() {
        // The plain-HTTP check runs before any connection; a checker with the x.com prefix also
        // refuses any other host.
        IOException error = assertThrows(IOException.class, () -> new DouyinResolver.Http().open("http://v.douyin.com/iRNBho6u/"));
        assertTrue(error.getMessage().contains("HTTPS"));
        assertThrows(IOException.class, () -> new DouyinResolver.Http(TwitterResolver::checkNetworkUrl, "https://x.com/").open("https://example.com/a.mp4"));
    }
}
