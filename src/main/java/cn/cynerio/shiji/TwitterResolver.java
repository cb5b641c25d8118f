/*
 * Turns pasted share text into a canonical X/Twitter post URL, fetches the post's public
 * syndication JSON, and picks downloadable MP4 addresses for one video in it. extractShare finds
 * the first link with an X host and a status path; idFromUrl and requestedIndex run it again to
 * read the post id and the optional /video/N index. parse checks the JSON id against the requested
 * one and picks the matching video or GIF item. It keeps only HTTPS MP4 variants on
 * video.twimg.com, sorted by bitrate, and packs them with title, author and size into
 * DouyinResolver.Info.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterResolver {
    /**
     * A link runs until whitespace, an angle bracket, a quote or full-width punctuation.
     */
    private static final Pattern LINK = Pattern.compile(
            "https?://[^\\s<>\\\"'，。！？；]+", Pattern.CASE_INSENSITIVE);
    /**
     * Matches /handle/status/id or /i/web/status/id, where the handle has 1 to 15 word characters
     * and the id has 6 to 22 digits, with an optional /video/1 to 4 and a trailing slash. Group 1
     * is the id and group 2 is the index.
     */
    private static final Pattern STATUS = Pattern.compile(
            "^/(?:[A-Za-z0-9_]{1,15}/status|i/web/status)/([0-9]{6,22})" +
            "(?:/video/([1-4]))?/?$", Pattern.CASE_INSENSITIVE);

    /**
     * Hosts are compared case-insensitively against this exact list, so any other subdomain is
     * rejected.
     */
    public static boolean sourceHost(String host) {
        return host != null && Arrays.asList("x.com", "www.x.com", "mobile.x.com",
                "twitter.com", "www.twitter.com", "mobile.twitter.com",
                "m.twitter.com").contains(host.toLowerCase(Locale.ROOT));
    }

    /**
     * Every URL parse failure becomes the same IOException; the accepted hosts are the X hosts
     * plus two twimg hosts.
     */
    public static void checkNetworkUrl(String value) throws IOException {
        URL url; try { url = new URL(value); } catch (Exception error) { throw new IOException("无效 X 链接"); }
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null ||
                (url.getPort() != -1 && url.getPort() != 443))
            throw new IOException("X 下载仅支持安全 HTTPS 链接");
        String host = url.getHost().toLowerCase(Locale.ROOT);
        if (!sourceHost(host) && !host.equals("cdn.syndication.twimg.com") &&
                !host.equals("video.twimg.com"))
            throw new IOException("下载地址不是已支持的 X 视频域名");
    }

    public static String extractShare(String text) throws IOException {
        // Null text or text over 12000 characters is rejected before the regex runs.
        if (text == null || text.length() > 12000)
            throw new IOException("分享内容过长，请只粘贴一条视频链接");
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            String value = matcher.group();
            while (!value.isEmpty() && ")]】},;!。".indexOf(value.charAt(value.length() - 1)) >= 0)
                value = value.substring(0, value.length() - 1);
            try {
                URL url = new URL(value);
                // Links that are not X, and malformed links (through the catch), just move on to
                // the next match.
                if (!sourceHost(url.getHost())) continue;
                // http is upgraded before checkNetworkUrl, which accepts only https.
                if (value.startsWith("http://")) value = "https://" + value.substring(7);
                checkNetworkUrl(value);
                Matcher path = STATUS.matcher(new URL(value).getPath());
                if (path.matches()) return "https://x.com" + new URL(value).getPath().replaceAll("/$", "");
            } catch (Exception ignored) {}
        }
        throw new IOException("没有找到有效 X / Twitter 帖子链接，请复制具体视频帖子的分享链接");
    }

    public static String idFromUrl(String value) throws IOException {
        // Because extractShare runs first, this accepts raw share text as well as canonical URLs.
        try { Matcher matcher = STATUS.matcher(new URL(extractShare(value)).getPath());
            if (matcher.matches()) return matcher.group(1); } catch (Exception ignored) {}
        throw new IOException("X 帖子编号无效");
    }

    public static int requestedIndex(String value) throws IOException {
        try { Matcher matcher = STATUS.matcher(new URL(extractShare(value)).getPath());
            // 0 means no index was requested.
            if (matcher.matches()) return matcher.group(2) == null ? 0 :
                    Integer.parseInt(matcher.group(2)); } catch (Exception ignored) {}
        throw new IOException("X 媒体序号无效");
    }

    /**
     * Reads N from the item's expanded_url "/video/N", or else uses its 1-based position in
     * mediaDetails.
     */
    private static int mediaIndex(JSONObject item, int fallback) {
        String expanded = item.optString("expanded_url");
        Matcher matcher = Pattern.compile("/video/([1-4])(?:[/?#]|$)").matcher(expanded);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
    }

    public static DouyinResolver.Info parse(String body, String share) throws IOException {
        String canonical = extractShare(share);
        String id = idFromUrl(canonical);
        int targetIndex = requestedIndex(canonical);
        JSONObject root; try { root = new JSONObject(body); }
        catch (JSONException error) { throw new IOException("X 视频信息响应无效，请稍后重试"); }
        // A missing or different id_str means the response is for another post or none.
        if (!id.equals(root.optString("id_str")))
            throw new IOException("X 未返回对应的公开帖子，可能已删除、需要登录或暂时限制访问");
        JSONArray media = root.optJSONArray("mediaDetails");
        JSONObject selected = null; int selectedIndex = 0; int videoCount = 0;
        if (media != null) for (int index = 0; index < media.length(); index++) {
            JSONObject item = media.optJSONObject(index);
            if (item == null || (!item.optString("type").equals("video") &&
                    !item.optString("type").equals("animated_gif"))) continue;
            videoCount++; int current = mediaIndex(item, index + 1);
            // Without an index, the first video or GIF item wins; with an index, the item whose
            // number equals it wins, and if several match, the last one wins. videoCount counts
            // every video and GIF item either way.
            if ((targetIndex == 0 && selected == null) || targetIndex == current) {
                selected = item; selectedIndex = current;
            }
        }
        if (selected == null)
            throw new IOException(targetIndex > 0 ?
                    "帖子第 " + targetIndex + " 项没有视频，请检查媒体序号" :
                    "这条帖子本身没有可下载的视频；引用的视频请复制原帖链接");
        JSONObject info = selected.optJSONObject("video_info");
        if (info == null) throw new IOException("X 没有返回可下载的视频信息");
        JSONArray variants = info.optJSONArray("variants");
        List<JSONObject> choices = new ArrayList<>();
        if (variants != null) for (int index = 0; index < variants.length(); index++) {
            JSONObject variant = variants.optJSONObject(index);
            if (variant == null || !variant.optString("content_type").equals("video/mp4")) continue;
            String value = variant.optString("url");
            // Variants that fail checkNetworkUrl, are not on video.twimg.com, or whose path does
            // not end in .mp4 are silently dropped.
            try { checkNetworkUrl(value); URL url = new URL(value);
                if (url.getHost().equalsIgnoreCase("video.twimg.com") &&
                        url.getPath().toLowerCase(Locale.ROOT).endsWith(".mp4")) choices.add(variant);
            } catch (IOException ignored) {}
        }
        // Highest bitrate comes first; a missing bitrate counts as 0.
        Collections.sort(choices, (left, right) -> Long.compare(
                right.optLong("bitrate"), left.optLong("bitrate")));
        // LinkedHashSet drops duplicate URLs and keeps the sorted order.
        Set<String> urls = new LinkedHashSet<>(); for (JSONObject item : choices) urls.add(item.optString("url"));
        if (urls.isEmpty())
            throw new IOException("此 X 视频没有可直接下载的 MP4 地址，暂不支持直播或仅 HLS 的内容");
        JSONObject user = root.optJSONObject("user");
        JSONObject original = selected.optJSONObject("original_info");
        // Uses the display name, or the screen_name when there is no name.
        String author = user == null ? "" : user.optString("name", user.optString("screen_name"));
        String screen = user == null ? "" : user.optString("screen_name");
        // t.co short links are removed from the post text used as the title.
        String title = root.optString("text", "X 视频").replaceAll("https://t\\.co/[A-Za-z0-9]+", "").trim();
        if (title.isEmpty()) title = "X 视频";
        String page = "https://x.com/" + (screen.matches("[A-Za-z0-9_]{1,15}") ? screen : "i") +
                "/status/" + id + (selectedIndex > 1 ? "/video/" + selectedIndex : "");
        // Duration, width and height default to 0 when absent.
        return new DouyinResolver.Info(id, title, author, page,
                info.optLong("duration_millis"), original == null ? 0 : original.optInt("width"),
                original == null ? 0 : original.optInt("height"), new ArrayList<>(urls),
                selectedIndex, videoCount);
    }

    public static DouyinResolver.Info resolve(String share, DouyinResolver.Fetcher fetcher,
            DouyinResolver.Progress progress) throws IOException {
        String canonical = extractShare(share); String id = idFromUrl(canonical);
        progress.stage("正在获取 X / Twitter 视频信息…");
        // The fetched text is the JSON body; parse derives the id again from canonical and checks
        // that it matches.
        return parse(fetcher.get(
                "https://cdn.syndication.twimg.com/tweet-result?id=" + id + "&lang=en&token=1").text, canonical);
    }
}
