/*
 * Runs a bundled Python worker, with a downloader and ffmpeg, as a child process that fetches one
 * media file from a shared link and reports progress through a Listener. download first calls
 * bootstrap, which unpacks the native runtime into no-backup storage once per asset version. It
 * then writes a JSON request into a fresh cache job directory, starts the worker and reads
 * newline-delimited JSON events from its merged output. A watchdog thread and cancel share the
 * volatile state: they set a flag or reason and kill the worker, and guard turns that state into
 * an exception on the reading thread.
 */
package cn.cynerio.shiji;

import android.content.Context;
import android.os.StatFs;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmbeddedMediaEngine {
    /**
     * Pairs the checked output file with the worker's meta info, which is extended with platform,
     * shareUrl and kind.
     */
    public static final class Result {
        public final File file;
        public final JSONObject meta;
        Result(File file, JSONObject meta) { this.file = file; this.meta = meta; }
    }

    public interface Listener {
        /**
         * Runs on the download thread; an IOException thrown here leaves download, and its finally
         * block then kills the worker.
         */
        void event(String phase, String message, long received, long total, JSONObject meta) throws IOException;
    }

    /**
     * 400 << 20 is 419,430,400 bytes, the cap on all data written by one unpack call.
     */
    private static final long MAX_BUNDLE_BYTES = 400L << 20;
    private static final int MAX_FILES = 30000;
    /**
     * 30 minutes is 1,800,000 ms; the watchdog compares whole elapsed seconds against 1800, so it
     * stops the job once 1801 seconds have passed.
     */
    private static final long MAX_TIMEOUT_MS = 30L * 60L * 1000L;
    private static final long MIN_FREE_BYTES = 48L << 20;
    private static final long MAX_JOB_BYTES = 3072L << 20;
    private static final long MAX_OUTPUT_BYTES = 1024L << 20;
    private static final long MIN_INSTALL_FREE_BYTES = 650L << 20;

    private final Context context;
    private volatile Process process;
    /**
     * Process group id from the worker's ready event; it stays 0 until then, and kill skips values
     * of 1 or less.
     */
    private volatile int group;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile String stopReason;
    /**
     * Set by download and deleted by cleanup, so one engine instance tracks one job at a time.
     */
    private File job;

    public EmbeddedMediaEngine(Context context) { this.context = context.getApplicationContext(); }

    /**
     * May be called from another thread; the flag makes the next guard throw, and kill stops a
     * worker that is already running.
     */
    public void cancel() {
        cancelled = true;
        kill();
    }

    /**
     * Signals both the reported group and the Process handle, because the group is unknown until
     * the ready event and children of the worker would survive if only the direct process were
     * destroyed.
     */
    private void kill() {
        int pid = group;
        // A negative pid signals the whole process group of the worker.
        if (pid > 1) try { Os.kill(-pid, OsConstants.SIGKILL); } catch (Exception ignored) {}
        Process value = process;
        if (value != null) value.destroyForcibly();
    }

    /**
     * Cancellation is checked first, so a cancelled job reports cancellation even when the
     * watchdog has also set a stop reason.
     */
    private void guard() throws IOException {
        if (cancelled) throw new DouyinResolver.Cancelled();
        if (stopReason != null) throw new IOException(stopReason);
    }

    /**
     * Symlinks are removed as links and not followed, so deleting an unpacked runtime never
     * recurses into the directory a link points at.
     */
    static void delete(File target) {
        if (target == null) return;
        if (Files.isSymbolicLink(target.toPath())) {
            target.delete();
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        target.delete();
    }

    /**
     * Removes every leftover job directory, such as one left when cleanup never ran; it does not
     * check whether a job is still in use.
     */
    public static void cleanJobs(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory() && file.getName().startsWith("media-job-")) delete(file);
        }
    }

    public void cleanup() {
        kill();
        delete(job);
    }

    /**
     * Copies to a .tmp sibling and then renames it, so a cancelled copy never leaves a partial
     * file under the destination name.
     */
    private void copyAsset(String name, File destination) throws IOException {
        guard();
        File temporary = new File(destination.getPath() + ".tmp");
        try (InputStream input = context.getAssets().open(name);
             OutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[1 << 16];
            int count;
            while ((count = input.read(buffer)) != -1) {
                guard();
                output.write(buffer, 0, count);
            }
        }
        if (!temporary.renameTo(destination)) {
            temporary.delete();
            throw new IOException("无法准备本地下载内核");
        }
    }

    /**
     * The canonical target must lie strictly below root: "../x" fails, and so does a name that
     * resolves to root itself, since root plus a separator is not a prefix of root.
     */
    private static File inside(File root, String name) throws IOException {
        File target = new File(root, name);
        if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("内核文件路径无效");
        return target;
    }

    /**
     * Extracts the zip into root, skipping the entries named in links, then creates those names as
     * symbolic links whose link text is the mapped value.
     */
    private void unpack(File archive, File root, JSONObject links) throws Exception {
        if (!root.mkdirs() && !root.isDirectory()) throw new IOException("无法创建内核目录");
        long total = 0;
        int files = 0;
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[1 << 16];
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                guard();
                // Every entry counts, directories and skipped link entries included, so an archive
                // with 30001 entries fails.
                if (++files > MAX_FILES) throw new IOException("内核文件数量异常");
                String name = entry.getName();
                if (links.has(name)) continue;
                File target = inside(root, name);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法准备内核目录");
                try (OutputStream output = new FileOutputStream(target)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        guard();
                        total += count;
                        // total runs across all entries of this archive, so the 400 MiB cap
                        // applies per archive and not per file.
                        if (total > MAX_BUNDLE_BYTES) throw new IOException("内核数据异常");
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
        // Links are created only after extraction, so no extracted file is written through a link.
        Iterator<String> names = links.keys();
        while (names.hasNext()) {
            guard();
            String name = names.next();
            String target = links.getString(name);
            File link = inside(root, name);
            // The link text is resolved against the link's own directory, as the file system will
            // resolve it, and must also stay under root.
            if (!new File(link.getParentFile(), target).getCanonicalPath()
                    .startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("内核链接路径无效");
            if (!link.getParentFile().isDirectory()) link.getParentFile().mkdirs();
            Os.symlink(target, link.getAbsolutePath());
        }
    }

    /**
     * Reads a small text asset as UTF-8 and refuses anything past 2 << 20 = 2,097,152 bytes.
     */
    private String assetText(String path) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > (2 << 20)) throw new IOException("内核描述过大");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reuses the runtime root when the first line of its ready marker equals the bundled
     * version.txt; otherwise it wipes the root and installs it again.
     */
    private File bootstrap(Listener listener) throws Exception {
        File nativeDirectory = new File(context.getApplicationInfo().nativeLibraryDir);
        String[] required = {"libpython.so", "libpython.zip.so", "libffmpeg.so", "libffmpeg.zip.so", "libffprobe.so", "libqjs.so"};
        // All six native files must exist as regular files in the app's native library directory.
        for (String name : required) if (!new File(nativeDirectory, name).isFile())
            throw new IOException("此安装包的本地下载内核不适用于当前设备，请安装 ARM 安卓版本");
        File root = new File(context.getNoBackupFilesDir(), "media-core-230");
        File ready = new File(root, "ready");
        String version = assetText("media-core/version.txt").trim();
        if (ready.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(ready))) {
                if (version.equals(reader.readLine())) return root;
            }
        }
        listener.event("preparing", "首次使用，正在准备本地下载内核…", 0, 0, null);
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        if (stat.getAvailableBytes() < MIN_INSTALL_FREE_BYTES) throw new IOException("首次准备下载内核需至少 650 MB 可用空间");
        // Clearing the old root first removes files from an earlier version or from a
        // half-finished install.
        delete(root);
        root.mkdirs();
        try {
            boolean arm64 = context.getApplicationInfo().nativeLibraryDir.contains("arm64");
            byte[] elf = new byte[20];
            // Needs the first 20 bytes of the ELF header; a shorter file is rejected.
            try (InputStream input = new FileInputStream(new File(nativeDirectory, "libpython.so"))) {
                if (input.read(elf) < elf.length) throw new IOException("内核程序无效");
            }
            // e_machine field of the ELF header (little-endian).
            int machine = (elf[18] & 0xff) | ((elf[19] & 0xff) << 8);
            // 183 and 40 are the standard ELF machine values for AArch64 and 32-bit ARM, and the
            // chosen ABI selects the matching links asset.
            String abi = machine == 183 ? "arm64-v8a" : machine == 40 ? "armeabi-v7a" : "";
            if (abi.isEmpty()) throw new IOException("当前内核仅支持 ARM 安卓设备");
            JSONObject links = new JSONObject(assetText("media-core/links-" + abi + ".json"));
            unpack(new File(nativeDirectory, "libpython.zip.so"), new File(root, "python"), links.getJSONObject("python"));
            unpack(new File(nativeDirectory, "libffmpeg.zip.so"), new File(root, "ffmpeg"), links.getJSONObject("ffmpeg"));
            copyAsset("media-core/yt-dlp", new File(root, "yt-dlp"));
            copyAsset("media-core/worker.py", new File(root, "worker.py"));
            // The ready marker is written last, so a failure before it leaves no marker, and the
            // catch below removes the partial root.
            try (Writer output = new FileWriter(ready)) { output.write(version + "\n"); }
            return root;
        } catch (Exception exception) {
            delete(root);
            throw exception;
        }
    }

    /**
     * Reads one character at a time so that no bytes past the newline are consumed from the shared
     * reader. It returns null only at end of stream with nothing read, still returns a last line
     * that lacks a newline, and throws once a line passes 65,537 characters.
     */
    private static String line(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        int value;
        while ((value = reader.read()) != -1 && value != '\n') {
            if (builder.length() > (64 << 10)) throw new IOException("内核响应过长");
            builder.append((char) value);
        }
        return value == -1 && builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Sums file sizes recursively; the watchdog applies it to the whole job directory, temporary
     * files included.
     */
    private static long bytes(File target) {
        if (target.isFile()) return target.length();
        long total = 0;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) total += bytes(child);
        return total;
    }

    public Result download(String text, String kind, Listener listener) throws Exception {
        String url = PlatformLinks.extract(text);
        String platform = PlatformLinks.platform(url);
        // For the "wechat" platform, only links on the one public-article host pass; other links
        // fail before any runtime setup.
        if (platform.equals("wechat") && !new URL(url).getHost().equals("mp.weixin.qq.com"))
            throw new IOException("已识别为微信视频号，当前仅支持公众号公开文章内的视频；视频号卡片或加密流请在微信内保存");
        File root = bootstrap(listener);
        File nativeDirectory = new File(context.getApplicationInfo().nativeLibraryDir);
        guard();
        // A random name keeps jobs apart, and mkdir, unlike mkdirs, fails if the directory already
        // exists.
        job = new File(context.getCacheDir(), "media-job-" + UUID.randomUUID());
        if (!job.mkdir()) throw new IOException("无法创建下载缓存");
        File output = new File(job, "output");
        output.mkdir();
        JSONObject request = new JSONObject()
                .put("url", url).put("platform", platform).put("kind", kind)
                .put("output", output.getAbsolutePath())
                .put("engine", new File(root, "yt-dlp").getAbsolutePath())
                .put("ffmpeg", new File(nativeDirectory, "libffmpeg.so").getAbsolutePath())
                .put("quickjs", new File(nativeDirectory, "libqjs.so").getAbsolutePath());
        File params = new File(job, "request.json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(params), StandardCharsets.UTF_8)) {
            writer.write(request.toString());
        }
        ProcessBuilder builder = new ProcessBuilder(new File(nativeDirectory, "libpython.so").getAbsolutePath(),
                "-u", new File(root, "worker.py").getAbsolutePath(), params.getAbsolutePath())
                .directory(job).redirectErrorStream(true);
        // Library paths point into the unpacked runtime; proxy variables and PYTHONPATH inherited
        // from the app are removed before the worker starts.
        Map<String, String> environment = builder.environment();
        environment.put("LD_LIBRARY_PATH", new File(root, "python/usr/lib").getAbsolutePath()
                + ":" + new File(root, "ffmpeg/usr/lib").getAbsolutePath());
        environment.put("PYTHONHOME", new File(root, "python/usr").getAbsolutePath());
        environment.put("SSL_CERT_FILE", new File(root, "python/usr/etc/tls/cert.pem").getAbsolutePath());
        // Keeps the worker's temporary files in the job directory, where the watchdog counts them
        // and cleanup deletes them.
        environment.put("TMPDIR", job.getAbsolutePath());
        environment.put("PYTHONDONTWRITEBYTECODE", "1");
        environment.put("PYTHONUNBUFFERED", "1");
        environment.remove("HTTP_PROXY");
        environment.remove("HTTPS_PROXY");
        environment.remove("ALL_PROXY");
        environment.remove("PYTHONPATH");
        guard();
        process = builder.start();
        // cancel may have run after the guard above but before process was set, when kill had no
        // process to stop; this check kills the new worker and throws.
        if (cancelled) {
            kill();
            guard();
        }
        long started = System.nanoTime();
        // Polls every 500 ms until finished. Each round checks cancellation, then elapsed time,
        // free space and job size in that order, records the first reason that fails and kills the
        // worker; the reading loop then sees the reason through guard.
        Thread watchdog = new Thread(() -> {
            while (!finished) {
                try {
                    Thread.sleep(500);
                    if (cancelled) {
                        kill();
                        return;
                    }
                    if ((System.nanoTime() - started) / 1_000_000_000L > MAX_TIMEOUT_MS / 1000) stopReason = "下载超过 30 分钟，已停止，请重试";
                    else if (new StatFs(job.getAbsolutePath()).getAvailableBytes() < MIN_FREE_BYTES) stopReason = "手机剩余空间不足，已停止下载";
                    else if (bytes(job) > MAX_JOB_BYTES) stopReason = "下载临时文件过大，已停止";
                    if (stopReason != null) {
                        kill();
                        return;
                    }
                } catch (InterruptedException ignored) {
                    return;
                } catch (Exception ignored) {
                }
            }
        }, "media-core-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        String failure = null;
        JSONObject metaEvent = null, doneEvent = null;
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            String eventLine;
            // Lines that are not valid JSON, such as stray stderr text, are skipped.
            while ((eventLine = line(reader)) != null) {
                guard();
                JSONObject event;
                try { event = new JSONObject(eventLine); } catch (JSONException ignored) { continue; }
                String phase = event.optString("event");
                switch (phase) {
                    case "ready" -> {
                        int id = event.optInt("pid");
                        // Ignores ids of 1 or less so that kill never signals such a value as a
                        // group.
                        if (id > 1) group = id;
                    }
                    case "meta" -> {
                        metaEvent = event.getJSONObject("info");
                        // The info object is extended in place, and later stage and progress
                        // events reuse it.
                        metaEvent.put("platform", platform).put("shareUrl", url).put("kind", kind);
                        listener.event("resolving", "已识别 " + PlatformLinks.name(platform) + "，正在准备媒体…", 0, 0, metaEvent);
                    }
                    case "stage", "progress" -> listener.event(event.optString("phase", "downloading"), event.optString("message", "正在下载…"),
                            Math.max(0L, event.optLong("received")), Math.max(0L, event.optLong("total")), metaEvent);
                    // Only the last error message is kept, and it is used only when the job does
                    // not succeed.
                    case "error" -> failure = event.optString("message", "解析失败，请稍后重试");
                    case "done" -> doneEvent = event;
                }
            }
            // The stream has ended; the worker gets 3 seconds to exit before it is killed.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                kill();
                throw new IOException("下载内核未正常结束");
            }
            guard();
            // Success needs exit code 0 plus both a meta event and a done event; otherwise the
            // worker's last error message, if any, is reported.
            if (process.exitValue() != 0 || doneEvent == null || metaEvent == null)
                throw new IOException(failure != null ? failure : "本地解析未完成，可能受平台访问限制，请换用公开链接后重试");
            // Only the file name from the done event is used, rebuilt under output; the check
            // below rejects a path the worker placed anywhere else.
            File file = inside(output, new File(doneEvent.getString("path")).getName());
            String extension = kind.equals("audio") ? ".m4a" : ".mp4";
            // For kind "audio" the file must be exactly media.m4a, for any other kind media.mp4,
            // and it must be non-empty and at most 1 << 30 = 1,073,741,824 bytes.
            if (!file.getCanonicalPath().equals(new File(doneEvent.getString("path")).getCanonicalPath())
                    || !file.getName().equals("media" + extension) || !file.isFile()
                    || file.length() <= 0 || file.length() > MAX_OUTPUT_BYTES)
                throw new IOException("下载文件未通过完整性检查");
            return new Result(file, metaEvent);
        } finally {
            // Runs on every exit, success included: it ends the watchdog loop and kills the
            // worker's group so that no children outlive the call.
            finished = true;
            watchdog.interrupt();
            kill();
            process = null;
        }
    }
}
