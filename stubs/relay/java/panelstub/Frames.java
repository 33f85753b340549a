/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): frame helpers.
 * Every frame, both ways, is [len][cmd][data...][xor]: len counts all the bytes, xor is the xor
 * of bytes 1..len-2.
 */
package panelstub;

import java.io.IOException;
import java.io.InputStream;

final class Frames {

    private Frames() {
    }

    static byte[] build(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 3];
        f[0] = (byte) f.length;
        f[1] = (byte) cmd;
        System.arraycopy(data, 0, f, 2, data.length);
        for (int i = 1; i < f.length - 1; i++)
            f[f.length - 1] ^= f[i];
        return f;
    }

    static byte[] build(int cmd, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            b[i] = (byte) data[i];
        return build(cmd, b);
    }

    /** Length byte matches and the xor of bytes 1..end (checksum included) is 0. */
    static boolean valid(byte[] f) {
        if (f.length < 3 || (f[0] & 0xFF) != f.length)
            return false;
        int x = 0;
        for (int i = 1; i < f.length; i++)
            x ^= f[i];
        return (x & 0xFF) == 0;
    }

    /** Reads one frame; null at the end of the stream. A length byte under 3 comes back alone. */
    static byte[] read(InputStream in) throws IOException {
        int len = in.read();
        if (len < 0)
            return null;
        byte[] f = new byte[len < 3 ? 1 : len];
        f[0] = (byte) len;
        int off = 1;
        while (off < f.length) {
            int n = in.read(f, off, f.length - off);
            if (n < 0)
                return null;
            off += n;
        }
        return f;
    }

    static String hex(byte[] f) {
        StringBuilder sb = new StringBuilder();
        for (byte b : f)
            sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }
}
