// Stands in for the OpenVK server (written for this app's tests and tries): the small files it
// serves — solid-colour PNGs, a short silent WAV for tracks, a tiny MP4 header for videos.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Bytes {
    private Bytes() {}

    /** A w×h PNG of one colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // фильтр строки: none
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(hdr);
            hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0}); // 8 бит, RGB
            chunk(d, "IHDR", hdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    /** {width, height} of a PNG, or {0, 0} for other data. */
    static int[] size(byte[] b) {
        if (b.length < 24 || b[0] != (byte) 0x89 || b[1] != 'P') return new int[]{0, 0};
        return new int[]{int32(b, 16), int32(b, 20)};
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | (b[i + 3] & 255);
    }

    /** Half a second of silence: 8 kHz, 8-bit mono WAV. */
    static byte[] wav() {
        int n = 4000;
        byte[] b = new byte[44 + n];
        put(b, 0, "RIFF"); le(b, 4, 36 + n, 4); put(b, 8, "WAVEfmt "); le(b, 16, 16, 4); le(b, 20, 1, 2);
        le(b, 22, 1, 2); le(b, 24, 8000, 4); le(b, 28, 8000, 4); le(b, 32, 1, 2); le(b, 34, 8, 2);
        put(b, 36, "data"); le(b, 40, n, 4);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 128;
        return b;
    }

    /** Just an ftyp box: enough to be told apart as an MP4 file. */
    static byte[] mp4() {
        byte[] b = new byte[24];
        b[3] = 24; put(b, 4, "ftypisom"); b[15] = 1; put(b, 16, "isommp41");
        return b;
    }

    private static void put(byte[] b, int at, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, at, a.length);
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    /** Content type from the first bytes (uploads may be PNG, JPEG, GIF...). */
    static String type(String path, byte[] b) {
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }
}
