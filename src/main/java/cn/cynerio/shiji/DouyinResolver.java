/*
 * Turns shared Douyin text into an Info for one video. resolve gets a link from
 * PlatformLinks.extract and requires a Douyin host. It opens v.douyin.com short links through the
 * Fetcher, takes the numeric id from the final page, and fetches the iesdouyin share page for that
 * id. It then parses the JSON after window._ROUTER_DATA, takes the first item of the first
 * item_list, and keeps its https play addresses with "playwm" replaced by "play". Http is the
 * Fetcher it uses: it follows redirects by hand, passes each hop to its Checker, limits text
 * bodies to 8 MiB, and can be cancelled from another thread through the active connection.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Resolves public Douyin share links to the address of the video without watermark; it also holds
 * the HTTP transport, the result type and the small interfaces the X resolver and the download
 * service share.
 */
public final class DouyinResolver {
    /** Video pages: www.douyin.com/video/<id>, m.douyin.com and iesdouyin share/video/<id>. */
    private static final Pattern VIDEO = Pattern.compile("^/(?:share/)?video/([0-9]{6,25})/?$");
    /**
     * One path segment of 4 to 32 letters, digits, "_" or "-", with an optional trailing slash;
     * extractShare uses it only for v.douyin.com.
     */
    private static final Pattern SHORT = Pattern.compile("^/([A-Za-z0-9_-]{4,32})/?$");

    /**
     * A distinct IOException subclass, so a cancel travels the normal IOException paths while
     * callers can still tell it apart with instanceof.
     */
    public static final class Cancelled extends IOException {
        public Cancelled() { super("已取消下载"); }
    }

    /**
     * resolve calls stage before each network step, and a throw here ends the resolve.
     */
    public interface Progress { void stage(String message) throws IOException; }

    public interface Fetcher { Page get(String url) throws IOException; }

    /**
     * Called with every URL before Http connects to it, including each redirect target.
     */
    public interface Checker { void check(String url) throws IOException; }

    /** A fetched text body and the URL it was finally served from, after redirects. */
    public static final class Page {
        /**
         * The last hop's URL, which extractShare reads when resolving a short link.
         */
        public final String url;
        public final String text;
        Page(String url, String text) { this.url = url; this.text = text; }
    }

    public static final class Http implements Fetcher {
        private static final int MAX_REDIRECTS = 5;
        /**
         * 8 << 20 = 8,388,608 bytes, the most get will read into a Page.
         */
        private static final int MAX_TEXT = 8 << 20;
        private final Checker checker;
        private final String base;
        /**
         * volatile so that cancel, called from another thread, sees the latest connection.
         */
        private volatile HttpURLConnection active;

        /**
         * The default checker is https below, and the Referer is the Douyin home page.
         */
        public Http() { this(Http::https, "https://www.douyin.com/"); }

        public Http(Checker checker, String base) { this.checker = checker; this.base = base; }

        /** HTTPS on the default port with no user info, as PlatformLinks.platform accepts. */
        private static void https(String value) throws IOException {
            URL url; try { url = new URL(value); } catch (Exception error) { throw new IOException("视频链接无效"); }
            if (!url.getProtocol().equals("https") || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443))
                throw new IOException("视频地址不是安全的 HTTPS 链接");
        }

        /** Follows redirects by hand, checking each hop, and returns a connection that answered 2xx. */
        public HttpURLConnection open(String url) throws IOException {
            String current = url;
            // Hops 0 to 5 allow up to six requests, so five redirects are followed; a sixth
            // redirect answer ends at the throw below.
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                checker.check(current);
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Automatic redirects are off so that every target passes checker.check before it
                // is contacted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36");
                connection.setRequestProperty("Referer", base);
                // active is set before getResponseCode, which blocks, so that cancel can
                // disconnect this request.
                active = connection;
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) return connection;
                String location = connection.getHeaderField("Location");
                // Each non-2xx connection is closed here before the next hop or the throw.
                connection.disconnect();
                // Codes below 300 that are not 2xx, codes of 400 and up, and a 3xx without
                // Location all fail.
                if (code < 300 || code >= 400 || location == null) throw new IOException("视频服务器拒绝访问（HTTP " + code + "）");
                current = new URL(new URL(current), location).toString();
            }
            throw new IOException("链接跳转次数过多");
        }

        @Override public Page get(String url) throws IOException {
            HttpURLConnection connection = open(url);
            try (InputStream input = connection.getInputStream()) {
                // Since redirects are manual, getURL is the last hop's address. The body is always
                // decoded as UTF-8, and readLimited throws past MAX_TEXT.
                return new Page(connection.getURL().toString(), new String(MainActivity.readLimited(input, MAX_TEXT), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        }

        /** Disconnects the connection in use, so that a blocked read fails. */
        public void cancel() {
            // The field is read once into a local, so a concurrent reassignment cannot land
            // between the null check and disconnect.
            HttpURLConnection connection = active;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * index and count give the position inside a multi-media post; resolve always uses 1 of 1.
     */
    public static final class Info {
        public final String id, title, author, page;
        public final long duration;
        public final int width, height, index, count;
        public final List<String> urls;

        public Info(String id, String title, String author, String page, long duration, int width, int height,
                List<String> urls, int index, int count) {
            this.id = id; this.title = title; this.author = author; this.page = page; this.duration = duration;
            this.width = width; this.height = height; this.urls = urls; this.index = index; this.count = count;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("title", title).put("author", author).put("shareUrl", page)
                    .put("duration", duration).put("width", width).put("height", height)
                    .put("mediaIndex", index).put("mediaCount", count)
                    .put("platform", page.startsWith("https://x.com/") ? "x" : "douyin");
        }
    }

    public static boolean sourceHost(String host) {
        // Matching is exact and case-insensitive against these six hosts, so "a.douyin.com" is
        // rejected.
        return host != null && Arrays.asList("douyin.com", "www.douyin.com", "m.douyin.com", "v.douyin.com",
                "iesdouyin.com", "www.iesdouyin.com").contains(host.toLowerCase(Locale.ROOT));
    }

    public static String extractShare(String link) throws IOException {
        URL url; try { url = new URL(link); } catch (Exception error) { throw new IOException("抖音链接无效"); }
        String host = url.getHost().toLowerCase(Locale.ROOT);
        if (sourceHost(host)) {
            Matcher video = VIDEO.matcher(url.getPath());
            // A v.douyin.com link with a video path is not accepted here; only its short-code form
            // passes.
            if (!host.equals("v.douyin.com") && video.matches()) return "https://www.douyin.com/video/" + video.group(1);
            Matcher code = SHORT.matcher(url.getPath());
            if (host.equals("v.douyin.com") && code.matches()) return "https://v.douyin.com/" + code.group(1) + "/";
        }
        throw new IOException("请复制具体抖音视频的分享链接");
    }

    /** Depth-first search for the first "item_list" array in the page's router data. */
    private static JSONArray items(Object value) {
        // The search checks an object's own "item_list" before its children, which it visits in
        // the object's key iteration order.
        if (value instanceof JSONObject object) {
            JSONArray found = object.optJSONArray("item_list");
            if (found != null) return found;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                found = items(object.opt(keys.next()));
                if (found != null) return found;
            }
        } else if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++) {
                JSONArray found = items(array.opt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Info resolve(String text, Fetcher http, Progress progress) throws IOException {
        String share = PlatformLinks.extract(text);
        // new URL throws MalformedURLException, an IOException, if the extracted text is not a
        // URL.
        if (!sourceHost(new URL(share).getHost())) throw new IOException("这不是抖音分享链接");
        if (share.startsWith("https://v.douyin.com/")) {
            progress.stage("正在打开抖音分享短链接…");
            // The short link is fetched, and its final URL must itself be a Douyin video page or
            // short link, or extractShare throws.
            share = extractShare(http.get(share).url);
        }
        // getPath drops any query, so "?from=share" after a video path does not affect the id.
        Matcher video = VIDEO.matcher(new URL(share).getPath());
        if (!video.matches()) throw new IOException("没有找到抖音作品编号");
        String id = video.group(1);
        progress.stage("正在获取抖音视频信息…");
        // Whatever host the link had, the details always come from the iesdouyin share page for
        // the id.
        String body = http.get("https://www.iesdouyin.com/share/video/" + id + "/").text;
        int start = body.indexOf("window._ROUTER_DATA");
        JSONArray list = null;
        try {
            // The text after the first "=" after the marker is parsed; nextValue reads one JSON
            // value and ignores the script that follows. Any parse failure leaves list null, which
            // is reported below as a missing item.
            if (start >= 0) list = items(new JSONTokener(body.substring(body.indexOf('=', start) + 1)).nextValue());
        } catch (JSONException | StringIndexOutOfBoundsException ignored) {}
        JSONObject item = list == null ? null : list.optJSONObject(0);
        if (item == null) throw new IOException("抖音未返回作品信息，可能已删除、设为私密或暂时限制访问");
        JSONObject media = item.optJSONObject("video");
        JSONObject play = media == null ? null : media.optJSONObject("play_addr");
        JSONArray images = item.optJSONArray("images");
        // No play address plus a non-empty images array means an image post; no play address
        // without images ends at the empty-address error instead.
        if (play == null && images != null && images.length() > 0) throw new IOException("这是抖音图文作品，没有可下载的视频");
        JSONArray addresses = play == null ? null : play.optJSONArray("url_list");
        Set<String> urls = new LinkedHashSet<>();
        if (addresses != null) for (int index = 0; index < addresses.length(); index++) {
            String address = addresses.optString(index).replace("playwm", "play");
            // Addresses that are not https are dropped, and the set removes duplicates while
            // keeping the first order.
            if (address.startsWith("https://")) urls.add(address);
        }
        if (urls.isEmpty()) throw new IOException("抖音没有返回可下载的视频地址");
        JSONObject author = item.optJSONObject("author");
        String title = item.optString("desc").trim();
        // media cannot be null here, since a non-empty urls needs play, which needs media. An
        // empty description becomes the default title.
        return new Info(id, title.isEmpty() ? "抖音视频" : title, author == null ? "" : author.optString("nickname"),
                "https://www.douyin.com/video/" + id, media.optLong("duration"), media.optInt("width"),
                media.optInt("height"), new ArrayList<>(urls), 1, 1);
    }
}
