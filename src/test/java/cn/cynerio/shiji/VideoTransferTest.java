/*
 * Tests VideoTransfer on MP4 data built by hand from boxes. Each box is a big-endian size, a
 * four-letter type and a zero payload. copy must refuse data that is not MP4, is shorter or longer
 * than announced, or is too small. validateMp4 needs ftyp, moov and a non-empty mdat that lies
 * inside the data.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class VideoTransferTest {
    /**
     * The size field counts its 8-byte header, so box("ftyp", 4) is 12 bytes long.
     */
    private static byte[] box(String type, int payload) {
        return ByteBuffer.allocate(8 + payload).putInt(8 + payload).put(type.getBytes()).array();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * Runs copy with a no-op progress callback and returns the message of the IOException it must
     * throw.
     */
    private static String copyFails(byte[] data, long announced) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOException error = assertThrows(IOException.class, () -> VideoTransfer.copy(new ByteArrayInputStream(data), out, announced, (r, t) -> {}));
        return error.getMessage();
    }

    @Test public void copyRefusesWhatIsNotAWholeMp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An HTML start is refused even when no length is announced (-1), and nothing reaches the
        // output.
        assertThrows(IOException.class, () -> VideoTransfer.copy(new ByteArrayInputStream(join("<html>".getBytes(), new byte[3000])), out, -1, (r, t) -> {}));
        assertEquals(0, out.size());
        // A 3008-byte file against an announced 2000 bytes gets the incomplete-download message.
        assertEquals("视频下载不完整，请重试", copyFails(box("ftyp", 3000), 2000));
        // A 108-byte box with no announced length gets the too-small message.
        assertEquals("视频文件过小，未保存", copyFails(box("ftyp", 100), -1));
    }

    private static void valid(byte[] data) throws IOException { VideoTransfer.validateMp4(new ByteArrayInputStream(data), data.length); }

    @Test public void validateMp4NeedsTypeMovieAndMediaData() throws IOException {
        valid(join(box("ftyp", 4), box("moov", 4), box("mdat", 4)));
        // A size field of 1 means a 64-bit size follows the type; here that size is 20, the whole
        // box.
        byte[] large = ByteBuffer.allocate(20).putInt(1).put("mdat".getBytes()).putLong(20).array();
        valid(join(box("ftyp", 4), box("moov", 4), large));
        // Without moov the data is refused.
        assertThrows(IOException.class, () -> valid(join(box("ftyp", 4), box("mdat", 4))));
        // An mdat box with no payload is refused.
        assertThrows(IOException.class, () -> valid(join(box("ftyp", 4), box("moov", 4), box("mdat", 0))));
        byte[] running = join(box("ftyp", 4), box("moov", 4), box("mdat", 4));
        // Offset 24 is the mdat size field, after the two 12-byte boxes; a size of 100 runs past
        // the 36-byte end.
        ByteBuffer.wrap(running).putInt(24, 100);
        assertThrows(IOException.class, () -> valid(running));
    }
}
