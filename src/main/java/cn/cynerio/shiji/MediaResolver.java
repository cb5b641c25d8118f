/*
 * Routes pasted share text to TwitterResolver or DouyinResolver, choosing by the host of the link
 * that PlatformLinks extracts. transport and resolve each repeat that extraction through
 * isTwitter, which turns a malformed extracted link into an IOException.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/** 按链接域名选择公开视频解析方案。 */
public final class MediaResolver {
    public static String extractShare(String text) throws IOException { return PlatformLinks.extract(text); }
    public static boolean isTwitter(String text) throws IOException {
        try { return TwitterResolver.sourceHost(new URL(extractShare(text)).getHost()); }
        catch (MalformedURLException e) { throw new IOException("视频链接无效"); }
    }
    public static DouyinResolver.Http transport(String text) throws IOException {
        // Twitter hosts get an Http built with TwitterResolver's URL check and an x.com base.
        return isTwitter(text) ? new DouyinResolver.Http(TwitterResolver::checkNetworkUrl, "https://x.com/") : new DouyinResolver.Http();
    }
    public static DouyinResolver.Info resolve(String text, DouyinResolver.Fetcher http,
            DouyinResolver.Progress progress) throws IOException {
        return isTwitter(text) ? TwitterResolver.resolve(text, http, progress) :
                DouyinResolver.resolve(text, http, progress);
    }
}
