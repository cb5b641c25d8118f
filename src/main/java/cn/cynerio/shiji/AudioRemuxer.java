/*
 * Copies the samples of the source's first audio track unchanged into a new MPEG-4 file, using a
 * MediaExtractor to read and a MediaMuxer to write. Each sample's time and the track duration go
 * to progress before the sample is written. The started and done flags let the finally block stop
 * the muxer at most once, release both objects and delete the destination unless the copy
 * finished.
 */
package cn.cynerio.shiji;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Copies the first audio track of an MP4 into an M4A without re-encoding. */
public final class AudioRemuxer {
    private AudioRemuxer() {}

    public static void extract(File source, File destination, VideoTransfer.Progress progress) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false, done = false;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = -1;
            // The loop condition stops at the first track whose MIME type starts with "audio/".
            for (int index = 0; index < extractor.getTrackCount() && track < 0; index++) {
                String mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) track = index;
            }
            if (track < 0) throw new IOException("原视频没有可提取的音轨");
            MediaFormat format = extractor.getTrackFormat(track);
            // When the track gives no duration, progress receives 0 as the total.
            long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // The buffer is sized to the track's largest sample, or 1 << 20 = 1,048,576 bytes when
            // that is unknown.
            int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20;
            extractor.selectTrack(track);
            muxer = new MediaMuxer(destination.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The track must be added before start, since a muxer cannot take tracks once started.
            int output = muxer.addTrack(format);
            muxer.start();
            started = true;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // clear resets position and limit so readSampleData can fill the buffer from the
                // start again.
                buffer.clear();
                int read = extractor.readSampleData(buffer, 0);
                // A negative count means the extractor has no more samples.
                if (read < 0) break;
                long time = extractor.getSampleTime();
                // An exception from update leaves the loop, and finally deletes the partial file.
                progress.update(time, duration);
                info.set(0, read, time, extractor.getSampleFlags());
                muxer.writeSampleData(output, buffer, info);
                extractor.advance();
            }
            muxer.stop();
            // Clearing started stops finally from calling stop a second time.
            started = false;
            done = true;
        } catch (RuntimeException failure) {
            throw new IOException("音频提取失败，请重试", failure);
        } finally {
            if (muxer != null) {
                // stop can throw on a muxer that failed mid-write; the error is ignored so release
                // still runs.
                try { if (started) muxer.stop(); } catch (RuntimeException ignored) {}
                muxer.release();
            }
            extractor.release();
            // Any failure, a cancel included, leaves no partial M4A behind.
            if (!done) destination.delete();
        }
    }
}
