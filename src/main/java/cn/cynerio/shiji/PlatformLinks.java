/*
 * Finds share links in pasted text, requires them to be plain HTTPS, and maps each host to a
 * platform id. extract tries the links in order and returns the first one that platform accepts.
 * That link is normalised by the Twitter or Douyin resolver, or else stripped of its fragment. IDS
 * and NAMES are parallel arrays.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 公开短视频平台的链接校验与识别。 */
public final class PlatformLinks {
    /**
     * A match ends at whitespace, angle brackets, quotes or full-width Chinese punctuation, so a
     * link embedded in Chinese share text is cut off cleanly.
     */
    private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\\\"'，。！？；]+", Pattern.CASE_INSENSITIVE);
    public static final String[] IDS = {"douyin","x","kuaishou","tiktok","xiaohongshu","bilibili","instagram","facebook","wechat","youtube","weibo","reddit","vimeo","dailymotion","ixigua"};
    private static final String[] NAMES = {"抖音","X / Twitter","快手","TikTok","小红书","哔哩哔哩","Instagram","Facebook","微信","YouTube","微博","Reddit","Vimeo","Dailymotion","西瓜视频"};
    public static boolean known(String id){ return Arrays.asList(IDS).contains(id); }
    public static String name(String id){ for(int i=0;i<IDS.length;i++)if(IDS[i].equals(id))return NAMES[i]; return "视频来源"; }
    /**
     * Matches a root exactly or as a subdomain: m.tiktok.com matches tiktok.com, while
     * nottiktok.com does not, because a dot is required.
     */
    private static boolean host(String h,String... roots){for(String r:roots)if(h.equals(r)||h.endsWith("."+r))return true;return false;}
    public static String platform(String u) throws IOException {
        URL url; try { url=new URL(u); } catch(Exception e){throw new IOException("视频链接无效");}
        if(!url.getProtocol().equals("https")||url.getUserInfo()!=null||(url.getPort()!=-1&&url.getPort()!=443))throw new IOException("请使用公开平台的 HTTPS 分享链接");
        String h=url.getHost().toLowerCase(Locale.ROOT), p=url.getPath();
        // The Twitter extraction result is discarded, so only its possible IOException matters.
        // Twitter and Douyin hosts are both accepted before the home-page path check runs.
        if(TwitterResolver.sourceHost(h)){TwitterResolver.extractShare(u);return "x";}
        if(DouyinResolver.sourceHost(h))return "douyin";
        if(p.isEmpty()||p.equals("/"))throw new IOException("请复制具体视频的分享链接，而非平台首页");
        if(host(h,"kuaishou.com","gifshow.com","kwai.com"))return"kuaishou";
        if(host(h,"tiktok.com"))return"tiktok";
        if(host(h,"xiaohongshu.com","xhslink.com","xhs.cn"))return"xiaohongshu";
        if(host(h,"bilibili.com","b23.tv","bilibili.tv"))return"bilibili";
        if(host(h,"instagram.com","instagr.am"))return"instagram";
        if(host(h,"facebook.com","fb.watch","fb.com"))return"facebook";
        if(h.equals("mp.weixin.qq.com")||h.equals("channels.weixin.qq.com")||h.equals("weixin.qq.com"))return"wechat";
        if(host(h,"youtube.com","youtu.be"))return"youtube";
        if(host(h,"weibo.com","weibo.cn"))return"weibo";
        if(host(h,"reddit.com","redd.it"))return"reddit";
        if(host(h,"vimeo.com"))return"vimeo";
        if(host(h,"dailymotion.com","dai.ly"))return"dailymotion";
        if(host(h,"ixigua.com"))return"ixigua";
        throw new IOException("暂未接入这个平台。可识别抖音、快手、TikTok、小红书、B站、X、Instagram、Facebook、微信文章等来源");
    }
    public static String extract(String raw) throws IOException {
        if(raw==null||raw.length()>12000)throw new IOException("请粘贴一条视频分享链接");
        // Each candidate has trailing brackets and punctuation trimmed; if it fails, its error is
        // kept in last and scanning continues.
        Matcher m=LINK.matcher(raw); IOException last=null;
        while(m.find()){String l=m.group();while(!l.isEmpty()&&")]】},;!。".indexOf(l.charAt(l.length()-1))>=0)l=l.substring(0,l.length()-1);
            // http is rewritten to https because platform rejects every other scheme.
            if(l.regionMatches(true,0,"http://",0,7))l="https://"+l.substring(7); try{String s=platform(l); if(s.equals("x"))return TwitterResolver.extractShare(l); if(s.equals("douyin"))return DouyinResolver.extractShare(l); return l.split("#",2)[0]; }catch(IOException e){last=e;}}
        // This is reached only when no candidate succeeded: WeChat channel codes get a dedicated
        // message, otherwise the last candidate's error is rethrown.
        if(raw.contains("视频号")||raw.contains("weixin://"))throw new IOException("微信视频号的口令或小程序卡片无法直接下载；请在微信内保存，或提供可公开访问的视频网页链接");
        throw last==null?new IOException("没有找到可识别的视频链接，请粘贴完整分享内容"):last;
    }
    /**
     * Any extraction or classification failure yields douyin.
     */
    public static String infer(String preferred,String raw){ if(known(preferred))return preferred; try{return platform(extract(raw));}catch(IOException e){return"douyin";}}
}
