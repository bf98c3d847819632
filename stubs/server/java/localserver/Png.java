/*
 * Part of the local stand-in server (see LocalServer): the images it serves (map tiles, hazard
 * tiles, thumbnails, static maps, CMS images) in place of the real servers' imagery. Each is a
 * small solid-colour PNG whose colour is derived from the request (z/x/y, name), written in code;
 * GSI map tiles are full 256 px tiles stored uncompressed, so the tile cache grows as with real imagery.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {
    private static final int SIZE = 32;

    private Png() { }

    /** A SIZE x SIZE opaque PNG of one colour computed from seed. */
    static byte[] solid(String seed) {
        return solid(seed, SIZE, Deflater.DEFAULT_COMPRESSION);
    }

    /** A 256 x 256 map tile of one colour computed from seed, its pixels stored uncompressed (about 0.2 MB). */
    static byte[] tile(String seed) {
        return solid(seed, 256, Deflater.NO_COMPRESSION);
    }

    private static byte[] solid(String seed, int size, int level) {
        int h = seed.hashCode();
        // Keep the colour light so that text drawn over it stays readable.
        int r = 128 + ((h >> 16) & 0x7f), g = 128 + ((h >> 8) & 0x7f), b = 128 + (h & 0x7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        int i = 0;
        for (int y = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) b;
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size);
            d.writeInt(size);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            Deflater deflater = new Deflater(level);
            deflater.setInput(raw);
            deflater.finish();
            byte[] buf = new byte[raw.length + 64];
            int n = deflater.deflate(buf);
            byte[] z = new byte[n];
            System.arraycopy(buf, 0, z, 0, n);
            chunk(out, "IDAT", z);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
