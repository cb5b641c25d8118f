/*
 * Streams an MP4 download from one stream to another and separately checks a finished file's
 * top-level box structure. copy reads a 12-byte header and requires "ftyp" at bytes 4..7 before
 * writing anything. It then copies in 64 KB chunks, enforcing a size cap and a 30-minute limit and
 * reporting each step to a Progress callback. validateMp4 walks box headers from offset 0 to
 * fileSize, using readFully for each header and skipping each payload, and requires ftyp, moov and
 * a non-empty mdat.
 */
package cn.cynerio.shiji;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class VideoTransfer {
    /**
     * 1024 << 20 is 1,073,741,824 bytes; it is checked against both the declared length and the
     * running count, since the declared length may be zero or negative.
     */
    public static final long MAX_BYTES = 1024L << 20;

    public static long copy(InputStream input, OutputStream output, long totalLength, Progress progress)
            throws IOException {
        if (totalLength > MAX_BYTES) {
            throw new IOException("视频超过 1 GB，暂不支持此大小的下载");
        }
        // The loop is needed because one read may return fewer than 12 bytes.
        byte[] header = new byte[12];
        int headerRead = 0;
        while (headerRead < header.length) {
            int count = input.read(header, headerRead, header.length - headerRead);
            if (count == -1) {
                break;
            }
            headerRead += count;
        }
        // An MP4 file starts with an "ftyp" box, whose type sits at bytes 4..7.
        if (headerRead < header.length || header[4] != 'f' || header[5] != 't' || header[6] != 'y' || header[7] != 'p') {
            throw new IOException("服务器返回的不是 MP4 视频，请重新解析后重试");
        }
        output.write(header);
        long downloaded = headerRead;
        progress.update(downloaded, totalLength);
        byte[] buffer = new byte[64 * 1024];
        int read;
        long started = System.currentTimeMillis();
        while ((read = input.read(buffer)) != -1) {
            downloaded += read;
            // The check runs before the chunk is written, so the chunk that crosses the cap never
            // reaches output.
            if (downloaded > MAX_BYTES) {
                throw new IOException("视频超过 1 GB");
            }
            // Time is checked only when a read returns, so a read that blocks is not interrupted.
            if (System.currentTimeMillis() - started > 30 * 60 * 1000L) {
                throw new IOException("下载耗时超过 30 分钟，请检查网络后重试");
            }
            progress.update(downloaded, totalLength);
            output.write(buffer, 0, read);
        }
        // A totalLength of zero or less skips this check; with total 5000 and a stream ending at
        // 4000, this throws.
        if (totalLength > 0 && downloaded != totalLength) {
            throw new IOException("视频下载不完整，请重试");
        }
        if (downloaded < 1024) {
            throw new IOException("视频文件过小，未保存");
        }
        output.flush();
        return downloaded;
    }

    /**
     * input must sit at the file's start and fileSize must be its true length, or box offsets
     * drift.
     */
    public static void validateMp4(InputStream input, long fileSize) throws IOException {
        byte[] header = new byte[16];
        boolean hasType = false;
        boolean hasMovie = false;
        boolean hasMediaData = false;
        long offset = 0;
        while (offset < fileSize) {
            if (fileSize - offset < 8) {
                throw new IOException("MP4 末尾不完整");
            }
            readFully(input, header, 8);
            // Big-endian 32-bit size, e.g. bytes 00 00 00 20 give 32.
            long boxSize = ((long) (header[0] & 0xFF) << 24) | ((long) (header[1] & 0xFF) << 16)
                    | ((long) (header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            String type = new String(header, 4, 4, StandardCharsets.US_ASCII);
            int headerSize = 8;
            if (boxSize == 1) {
                // Size 1 means a 64-bit size follows the type.
                readFully(input, header, 8);
                boxSize = 0;
                for (int index = 0; index < 8; index++) {
                    // Above Long.MAX_VALUE >> 8, the next 8-bit shift would overflow.
                    if (boxSize > (Long.MAX_VALUE >> 8)) {
                        throw new IOException("MP4 数据长度异常");
                    }
                    boxSize = (boxSize << 8) | (header[index] & 0xFF);
                }
                headerSize = 16;
            } else if (boxSize == 0) {
                // Size 0 means the box extends to the end of the file.
                boxSize = fileSize - offset;
            }
            // A box smaller than its own header would stall or reverse the offset; one past
            // fileSize would overrun it.
            if (boxSize < headerSize || boxSize > fileSize - offset) {
                throw new IOException("视频数据不完整，请重新下载");
            }
            if (type.equals("ftyp")) {
                hasType = true;
            }
            if (type.equals("moov")) {
                hasMovie = true;
            }
            if (type.equals("mdat") && boxSize > headerSize) {
                hasMediaData = true;
            }
            long skip = boxSize - headerSize;
            // skip may return 0 without end of stream, so one read tells end of stream apart from
            // a stalled skip.
            while (skip > 0) {
                long skipped = input.skip(skip);
                if (skipped > 0) {
                    skip -= skipped;
                } else if (input.read() == -1) {
                    throw new IOException("视频数据意外中断");
                } else {
                    skip--;
                }
            }
            offset += boxSize;
        }
        if (!hasType || !hasMovie || !hasMediaData) {
            throw new IOException("视频文件缺少必要数据，未保存到相册");
        }
    }

    /**
     * Unlike copy's header loop, an early end of stream here is an error.
     */
    private static void readFully(InputStream input, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int count = input.read(buffer, offset, length - offset);
            if (count < 0) {
                throw new IOException("MP4 文件读取不完整");
            }
            offset += count;
        }
    }

    public interface Progress {
        /**
         * Called after the header and after each chunk, before that chunk is written; throwing
         * aborts the copy.
         */
        void update(long downloaded, long total) throws IOException;
    }
}
