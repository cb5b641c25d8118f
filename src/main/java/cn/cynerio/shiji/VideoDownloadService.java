/*
 * Runs one media download at a time as a foreground service: onStartCommand claims the static
 * RUNNING flag, records a "working" state, goes foreground and hands the share link to a
 * single-thread worker that runs run. run resolves the link, either directly for douyin and x
 * links with a fallback to EmbeddedMediaEngine, or through the engine alone, then validates the
 * file and copies it into shared storage through MediaStore or a public folder plus a media scan.
 * Progress flows through update into the static current snapshot and a throttled notification,
 * while the start, final and error states are persisted through DownloadStore. The static
 * cancelled, transport and mediaEngine fields let cancel() interrupt the active job from anywhere,
 * and removePartial and recover clear what an interrupted job left behind.
 */
package cn.cynerio.shiji;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoDownloadService extends Service {
    /**
     * Action of the Intent sent by the notification's cancel button; onStartCommand checks for it
     * before anything else.
     */
    public static final String CANCEL = "cn.cynerio.shiji.CANCEL_DOWNLOAD";

    /**
     * Id of the ongoing progress notification; NOTICE + 1 is reused as the completion notification
     * id and as the cancel PendingIntent request code.
     */
    private static final int NOTICE = 7401;
    /**
     * Process-wide single-job guard, set by compareAndSet in onStartCommand and cleared in run's
     * finally block or when going foreground fails.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * One thread, so run executes off the main thread and jobs never overlap inside an instance;
     * onDestroy calls shutdownNow on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Checked by guard() between steps and inside progress callbacks; static so cancel() works
     * without a service instance.
     */
    private static volatile boolean cancelled;
    /**
     * Set while a job uses it so cancel() can abort in-flight network work; run's finally block
     * nulls it, as it does mediaEngine.
     */
    private static volatile DouyinResolver.Http transport;
    private static volatile EmbeddedMediaEngine mediaEngine;
    /**
     * Latest job state; update and finishError assign a new object each time instead of editing
     * the one snapshot may be copying.
     */
    private static volatile JSONObject current;
    private PowerManager.WakeLock wake;
    /**
     * Time of the last progress notification, used by update to post at most one every 650 ms.
     */
    private long lastNotice;

    @Override public void onCreate() {
        super.onCreate();
        // The "downloads" channel must exist before notice() builds a notification on it; low
        // importance keeps progress updates silent.
        NotificationChannel channel =
                new NotificationChannel("downloads", "影音下载进度",
                        NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    /**
     * Sets the flag first so the next guard() throws, then aborts live work; the fields are read
     * into locals because run's finally block may null them at the same time.
     */
    public static void cancel() {
        cancelled = true;
        DouyinResolver.Http activeTransport = transport;
        if (activeTransport != null) activeTransport.cancel();
        EmbeddedMediaEngine activeEngine = mediaEngine;
        if (activeEngine != null) activeEngine.cancel();
    }

    public static boolean running() { return RUNNING.get(); }

    /**
     * Deep copy through a JSON string round trip; if that fails an empty object comes back,
     * dropping every field.
     */
    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns a copy of the live state once current has been set in this process, otherwise the
     * persisted state; a stored "working" status with no job running is reported as an error but
     * not written back, which recover does.
     */
    public static JSONObject snapshot(Context context) {
        if (current != null) {
            JSONObject value = new JSONObject();
            try { value = new JSONObject(current.toString()); } catch (Exception ignored) {}
            return value;
        }
        JSONObject value = DownloadStore.state(context);
        if ("working".equals(value.optString("status")) && !RUNNING.get()) {
            try {
                value.put("status", "error")
                        .put("message", "上次下载已中断，请重新下载");
            } catch (Exception ignored) {}
        }
        return value;
    }

    /**
     * Synchronized and skipped while a job runs, so it never deletes an active download's files;
     * after cleanup it rewrites a stored "working" state as an error.
     */
    public static synchronized void recover(Context context) {
        if (RUNNING.get()) return;
        removePartial(context);
        JSONObject value = DownloadStore.state(context);
        if ("working".equals(value.optString("status"))) {
            try {
                value.put("status", "error")
                        .put("message", "上次下载已中断，请重新下载");
                DownloadStore.state(context, value);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Deletes leftovers of an unfinished job: engine job files, the pending MediaStore row or
     * direct file recorded by DownloadStore.pending, and temp files in the cache.
     */
    private static void removePartial(Context context) {
        EmbeddedMediaEngine.cleanJobs(context);
        String mediaUri = DownloadStore.pendingUri(context);
        String directPath = DownloadStore.pendingPath(context);
        // Only media-provider URIs are deleted; an empty pending URI matches nothing.
        if (mediaUri.startsWith("content://media/")) {
            try {
                context.getContentResolver().delete(Uri.parse(mediaUri), null, null);
            } catch (Exception ignored) {}
        }
        // The direct path is deleted only when its canonical path lies inside the app folder under
        // Movies or Music, so paths elsewhere are kept; the appended separator stops a sibling
        // folder whose name merely begins with the same text from matching.
        if (!directPath.isEmpty()) {
            for (String type : new String[]{
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_MUSIC}) {
                try {
                    File file = new File(directPath);
                    File root = new File(Environment.getExternalStoragePublicDirectory(type),
                            "拾记");
                    if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                        file.delete();
                    }
                } catch (Exception ignored) {}
            }
        }
        DownloadStore.clearPending(context);
        // Temp names from createTempFile("download-", ...) carry a numeric suffix that this
        // pattern accepts, so other cache files are left alone.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) for (File file : files) {
            if (file.getName().matches("download-[a-zA-Z0-9-]+\\.(mp4|m4a)")) file.delete();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled before the null check; if no job is running the service stops right
        // away.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancel();
            if (!RUNNING.get()) stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent carries no share link, so nothing can start.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // A second start while a job runs is ignored and the running job keeps its state.
        if (!RUNNING.compareAndSet(false, true)) return START_NOT_STICKY;
        // Reset only after winning RUNNING, so a cancel aimed at a running job is never wiped by a
        // rejected start.
        cancelled = false;
        String share = intent.getStringExtra("share");
        // Anything other than "audio", including a missing extra, means video.
        String kind = "audio".equals(intent.getStringExtra("kind")) ? "audio" : "video";
        JSONObject initial = new JSONObject();
        try {
            initial.put("status", "working").put("phase", "resolving")
                    .put("kind", kind)
                    .put("share", share == null ? "" : share)
                    .put("message", "正在解析视频分享链接…")
                    .put("received", 0).put("total", 0);
        } catch (Exception ignored) {}
        // Kept in memory and persisted before going foreground, so snapshot and a later recover
        // both see "working".
        current = initial;
        DownloadStore.state(this, initial);
        try {
            // On API 29 and later the three-argument form declares the data-sync foreground type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTICE, notice(initial, false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTICE, notice(initial, false));
            }
        } catch (Exception exception) {
            // If startForeground throws, the error state is stored and RUNNING released so a later
            // start can proceed.
            finishError("无法启动下载，请回到 APP 内重试", false);
            RUNNING.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The job runs on the worker thread; onStartCommand returns at once.
        worker.execute(() -> run(share, kind));
        return START_NOT_STICKY;
    }

    /**
     * Throws DouyinResolver.Cancelled, which download and run catch and rethrow ahead of their
     * IOException handlers so a cancel is never retried or turned into a fallback.
     */
    private void guard() throws IOException {
        if (cancelled) throw new DouyinResolver.Cancelled();
    }

    /**
     * Merges into a copy of current; info is replaced only when non-null, so resolving calls that
     * pass null keep earlier metadata. The state changes on every call but is not persisted, and
     * the notification is throttled to once per 650 ms.
     */
    private void update(String phase, String message, long received,
                        long total, JSONObject info) {
        JSONObject state = copy(current);
        try {
            state.put("phase", phase).put("message", message)
                    .put("received", received).put("total", total);
            if (info != null) state.put("info", info);
        } catch (Exception ignored) {}
        current = state;
        long now = System.currentTimeMillis();
        if (now - lastNotice > 650) {
            lastNotice = now;
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTICE, notice(state, false));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Tries the first four URLs in order and returns the byte count of the first copy that
     * succeeds; an IOException on one URL is remembered and the next is tried, while a cancel
     * stops at once. With no URLs a generic error is thrown.
     */
    private long download(DouyinResolver.Info info, File target, JSONObject meta)
            throws IOException {
        IOException lastFailure = null;
        for (int index = 0; index < Math.min(4, info.urls.size()); index++) {
            guard();
            HttpURLConnection connection = null;
            try {
                connection = transport.open(info.urls.get(index));
                long total = connection.getContentLengthLong();
                // The limit is VideoTransfer.MAX_BYTES, 1 GiB. When the length is unknown (-1) both
                // this check and the space check are skipped.
                if (total > VideoTransfer.MAX_BYTES) throw new IOException("视频超过 1 GB");
                if (total > 0) {
                    StatFs stat = new StatFs(getCacheDir().getAbsolutePath());
                    // Requires twice the length plus 32 MiB, since the cache file still exists
                    // while it is copied into shared storage; a 100 MiB video needs 232 MiB free.
                    if (stat.getAvailableBytes() < total * 2 + 32L * 1024L * 1024L) {
                        throw new IOException("手机剩余空间不足以完成下载与保存");
                    }
                }
                // An unknown length is reported as total 0, which notice shows as an indeterminate
                // bar.
                update("downloading", "正在获取原视频…", 0,
                        Math.max(0, total), meta);
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(target)) {
                    // One-element array so the lambda can change it; progress updates are limited
                    // to one per 250 ms, but guard() runs on every callback so a cancel stops the
                    // copy.
                    long[] last = {0};
                    return VideoTransfer.copy(input, output, total, (received, size) -> {
                        guard();
                        long now = System.currentTimeMillis();
                        if (now - last[0] > 250) {
                            last[0] = now;
                            update("downloading", "正在获取原视频…",
                                    received, Math.max(0, size), meta);
                        }
                    });
                }
            } catch (DouyinResolver.Cancelled cancelledException) {
                throw cancelledException;
            } catch (IOException exception) {
                lastFailure = exception;
            } finally {
                // Runs for every attempt, including after a successful return.
                if (connection != null) connection.disconnect();
            }
        }
        throw lastFailure == null ? new IOException("下载失败，请重试") : lastFailure;
    }

    /**
     * Confirms the file has the expected track kind and returns METADATA_KEY_DURATION, which is in
     * milliseconds. Runtime failures such as a bad data source or a missing duration become an
     * IOException with a readable message, while the IOExceptions thrown here pass through
     * unchanged.
     */
    private long duration(File file, boolean audio) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String track = retriever.extractMetadata(
                    audio ? MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
                            : MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (!"yes".equals(track)) {
                throw new IOException(audio ? "文件没有有效音频轨道" : "文件没有有效视频轨道");
            }
            long value = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (value <= 0) throw new IOException("媒体时长无效");
            return value;
        } catch (RuntimeException exception) {
            throw new IOException("文件完整性检查失败，请重新下载");
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private void run(String share, String kind) {
        File source = null;
        File destination = null;
        // Becomes true once the media entry is complete; after that a failure must not call
        // removePartial, which would delete the saved file.
        boolean published = false;
        try {
            boolean audio = kind.equals("audio");
            // Clears leftovers and the pending record of an earlier job before anything new is
            // written.
            removePartial(this);
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Shiji:MediaDownload");
            // The wake lock times out after 35 minutes; the finally block releases it sooner if
            // still held.
            wake.acquire(35 * 60 * 1000L);
            String platform = PlatformLinks.platform(PlatformLinks.extract(share));
            JSONObject meta;
            File mediaFile;
            // Only douyin and x links try the direct resolver first; every other platform goes
            // straight to the embedded engine.
            if (platform.equals("douyin") || platform.equals("x")) {
                try {
                    transport = MediaResolver.transport(share);
                    DouyinResolver.Info resolved = MediaResolver.resolve(share, transport,
                            status -> {
                                guard();
                                update("resolving", status, 0, 0, null);
                            });
                    meta = resolved.json().put("kind", kind);
                    // The name matches removePartial's cache pattern, so a crashed job's file is
                    // cleaned up next time.
                    source = File.createTempFile("download-", ".mp4", getCacheDir());
                    long bytes = download(resolved, source, meta);
                    guard();
                    update("checking", "正在检查媒体完整性…", 0, 0, meta);
                    try (InputStream stream = new FileInputStream(source)) {
                        // The raw download is validated before any audio extraction; the final
                        // file is validated again below for both paths.
                        VideoTransfer.validateMp4(stream, bytes);
                    }
                    // Result discarded; the call only confirms a video track and a positive
                    // duration.
                    duration(source, false);
                    if (audio) {
                        destination = File.createTempFile("download-", ".m4a", getCacheDir());
                        mediaFile = destination;
                        update("extracting", "正在提取原视频音轨…", 0, 0, meta);
                        // The progress callback only checks for cancellation.
                        AudioRemuxer.extract(source, destination, (received, total) -> guard());
                    } else {
                        mediaFile = source;
                    }
                } catch (DouyinResolver.Cancelled cancelledException) {
                    throw cancelledException;
                } catch (IOException directError) {
                    // The direct path failed; retry the whole job with the embedded engine.
                    guard();
                    // guard() runs first so a cancel is not turned into an engine attempt; the
                    // temp files are deleted and nulled so finally does not delete them twice.
                    if (source != null) { source.delete(); source = null; }
                    if (destination != null) { destination.delete(); destination = null; }
                    update("resolving", "直接解析未完成，正在尝试通用内核…", 0, 0, null);
                    // Assigned before guard() so a cancel arriving after this line reaches the
                    // engine through the field.
                    mediaEngine = new EmbeddedMediaEngine(this);
                    guard();
                    EmbeddedMediaEngine.Result fallback =
                            mediaEngine.download(share, kind, (phase, message, received,
                                                             total, info) -> {
                                guard();
                                update(phase, message, received, total, info);
                            });
                    meta = fallback.meta;
                    mediaFile = fallback.file;
                }
            } else {
                mediaEngine = new EmbeddedMediaEngine(this);
                guard();
                EmbeddedMediaEngine.Result result = mediaEngine.download(share, kind,
                        (phase, message, received, total, info) -> {
                            guard();
                            update(phase, message, received, total, info);
                        });
                meta = result.meta;
                mediaFile = result.file;
            }

            long bytes;
            // Both paths meet here: the final file, M4A included, is checked as MP4 and its
            // duration read for the chosen track kind.
            try (InputStream validationStream = new FileInputStream(mediaFile)) {
                bytes = mediaFile.length();
                VideoTransfer.validateMp4(validationStream, bytes);
            }
            long mediaDuration = duration(mediaFile, audio);
            guard();
            // Control characters and characters illegal in file names become spaces; an empty
            // result falls back to the platform name, and a 60-character title is cut to 48 code
            // points without splitting a surrogate pair.
            String title = meta.optString("title").replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", " ").trim();
            if (title.isEmpty()) title = PlatformLinks.name(platform) + "视频";
            if (title.codePointCount(0, title.length()) > 48) {
                title = title.substring(0, title.offsetByCodePoints(0, 48));
            }
            // The id keeps only ASCII letters, digits, "_" and "-" up to 100 characters and may be
            // empty; the timestamp keeps names unique.
            String id = meta.optString("id").replaceAll("[^a-zA-Z0-9_-]", "");
            if (id.length() > 100) id = id.substring(0, 100);
            String name = title + "_" + id + "_" + System.currentTimeMillis() +
                    (audio ? ".m4a" : ".mp4");
            String mime = audio ? "audio/mp4" : "video/mp4";
            String collection = audio ? Environment.DIRECTORY_MUSIC
                    : Environment.DIRECTORY_MOVIES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // DATE_ADDED is in seconds while DATE_TAKEN below is in milliseconds.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            if (!audio) {
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            } else {
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
                values.put(MediaStore.Audio.AudioColumns.TITLE, title);
                values.put(MediaStore.Audio.AudioColumns.ARTIST, meta.optString("author"));
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            File directFile = null;
            // On API 29 and later the row is inserted with IS_PENDING 1 under the app folder and
            // its URI recorded as pending, so removePartial can delete it after a crash; older
            // versions record the direct file path instead.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, collection + "/拾记");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(audio ? MediaStore.Audio.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        values);
                if (uri == null) throw new IOException("无法创建媒体文件，请检查剩余空间");
                DownloadStore.pending(this, uri.toString(), "");
            } else {
                File directory = new File(Environment
                        .getExternalStoragePublicDirectory(collection), "拾记");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("无法创建目录，请允许存储权限");
                }
                directFile = new File(directory, name);
                DownloadStore.pending(this, "", directFile.getAbsolutePath());
            }

            // received equals total, so the notification shows a full bar during the copy.
            update("publishing",
                    audio ? "正在保存 M4A 音频…" : "正在写入相册…",
                    bytes, bytes, meta);
            try (InputStream input = new FileInputStream(mediaFile);
                 OutputStream output = uri != null ? resolver.openOutputStream(uri, "wt") :
                         new FileOutputStream(directFile)) {
                if (output == null) throw new IOException("无法写入媒体文件");
                byte[] buffer = new byte[65536];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    guard();
                    output.write(buffer, 0, length);
                }
                output.flush();
            }
            guard();
            // Without a MediaStore row the file is scanned, and the worker waits up to 15 seconds
            // for the content URI; the latch hands the callback's result to this thread.
            if (uri == null) {
                Uri[] indexed = new Uri[1];
                CountDownLatch latch = new CountDownLatch(1);
                MediaScannerConnection.scanFile(this,
                        new String[]{directFile.getAbsolutePath()},
                        new String[]{mime}, (path, scannedUri) -> {
                            indexed[0] = scannedUri;
                            latch.countDown();
                        });
                if (!latch.await(15, TimeUnit.SECONDS) || indexed[0] == null) {
                    throw new IOException("媒体索引失败，请重试");
                }
                uri = indexed[0];
            } else {
                // Clearing the values and setting IS_PENDING to 0 makes the entry visible, with
                // its final size and duration.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                values.put(MediaStore.MediaColumns.SIZE, bytes);
                values.put(MediaStore.Audio.AudioColumns.DURATION, mediaDuration);
                if (resolver.update(uri, values, null, null) <= 0) {
                    throw new IOException("无法完成媒体索引，请重试");
                }
            }
            // From here a failure keeps the saved file, and clearing the pending record stops
            // recover from deleting it.
            published = true;
            DownloadStore.clearPending(this);

            // History record added through DownloadStore.merge; downloadId is built from the
            // current time.
            JSONObject saved = new JSONObject(meta.toString())
                    .put("downloadId", "d_" + System.currentTimeMillis())
                    .put("kind", kind)
                    .put("mime", mime).put("filename", name)
                    .put("uri", uri.toString()).put("bytes", bytes)
                    .put("duration", mediaDuration).put("savedAt", Instant.now().toString());
            DownloadStore.merge(this, new JSONArray().put(saved));
            // Built from a copy of current so fields such as share and kind carry over into the
            // persisted final state.
            JSONObject complete = copy(current);
            complete.put("status", "complete").put("phase", "complete")
                    .put("kind", kind)
                    .put("message", audio ? "音频已保存到 Music/拾记 · M4A" :
                            "视频已保存到相册 · 拾记")
                    .put("received", bytes).put("total", bytes)
                    .put("uri", uri.toString()).put("filename", name).put("info", saved);
            current = complete;
            DownloadStore.state(this, complete);
        } catch (Exception exception) {
            if (!published) removePartial(this);
            String message = exception.getMessage();
            if (exception instanceof UnknownHostException || exception instanceof SSLException) {
                message = "无法连接视频服务器，请检查网络后重试";
            }
            if (exception instanceof SocketTimeoutException) message = "网络超时，请重试";
            if (cancelled) message = "已取消下载";
            else if (message == null || !message.matches("(?s).*[\\u4e00-\\u9fff].*")) {
                message = "未能完成下载，请检查网络和剩余空间后重试";
            }
            finishError(message, cancelled);
        } finally {
            // Cleanup runs for success, error and cancel alike; RUNNING is released before the
            // final notification, which uses NOTICE + 1 so it outlives stopForeground and is
            // skipped when the job was cancelled.
            if (source != null) source.delete();
            if (destination != null) destination.delete();
            transport = null;
            EmbeddedMediaEngine finishedEngine = mediaEngine;
            mediaEngine = null;
            if (finishedEngine != null) finishedEngine.cleanup();
            if (wake != null && wake.isHeld()) wake.release();
            RUNNING.set(false);
            stopForeground(STOP_FOREGROUND_REMOVE);
            try {
                if (current != null && !"cancelled".equals(current.optString("status")) &&
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                                .areNotificationsEnabled()) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .notify(NOTICE + 1, notice(current, true));
                }
            } catch (Exception ignored) {}
            stopSelf();
        }
    }

    /**
     * Stores "cancelled" or "error" with the message on a copy of current, in memory and
     * persisted.
     */
    private void finishError(String message, boolean cancellation) {
        JSONObject state = current == null ? new JSONObject() : copy(current);
        try {
            state.put("status", cancellation ? "cancelled" : "error").put("message", message);
        } catch (Exception ignored) {}
        current = state;
        DownloadStore.state(this, state);
    }

    /**
     * Tapping opens MainActivity with openDownloads set. While running, the bar shows received *
     * 100 / total, so 30 MB of 120 MB gives 25, or an indeterminate bar when total is 0, plus a
     * cancel action; a complete notice has neither and dismisses on tap.
     */
    private Notification notice(JSONObject state, boolean complete) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, NOTICE, open.putExtra("openDownloads", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "downloads")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("audio".equals(state.optString("kind")) ? "拾记 · 音频提取" : "拾记 · 视频下载")
                .setContentText(state.optString("message"))
                .setContentIntent(activity).setOnlyAlertOnce(true)
                .setOngoing(!complete).setAutoCancel(complete);
        if (!complete) {
            long total = state.optLong("total");
            long received = state.optLong("received");
            builder.setProgress(100, total > 0 ? (int) Math.min(100, received * 100 / total) : 0,
                    total <= 0);
            PendingIntent cancel = PendingIntent.getService(this, NOTICE + 1,
                    new Intent(this, VideoDownloadService.class).setAction(CANCEL),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_notification,
                    "取消", cancel).build());
        }
        return builder.build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Cancels an active job and interrupts the worker thread.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (RUNNING.get()) cancel();
        worker.shutdownNow();
    }

    /**
     * Called when the system's foreground time limit runs out; the job is cancelled and run's
     * finally block still cleans up once the worker sees the flag.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
