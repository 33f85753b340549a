package quarara.app.combipad;

import android.content.Context;

/**
 * Link to a panel as the screens see it (USBCombiManager.accessoryManager()). Every frame, both
 * ways, is [len][cmd][data...][xor]: len counts all the bytes, xor covers bytes 1..len-2.
 */
public abstract class DatiManager {

    public abstract boolean isConnected();

    public abstract boolean isEnabled();

    /**
     * Sends a whole frame. Called from worker threads, never from the main thread.
     */
    public abstract void write(byte[] data);

    public abstract void disable(Context ctx);

    /**
     * Output command: [06 20 user cmd value xor], as ListaComandiAdapter.InviaComando builds it.
     */
    public void writeComando(byte user, byte cmd, byte value) {
        write(frame(0x20, user, cmd, value));
    }

    /**
     * Scenario (macro): [05 2B index state xor], index 1-based, as MainActivity's stay scenario.
     */
    public void writeMacro(byte index, byte state) {
        write(frame(0x2B, index, state));
    }

    /**
     * Builds [len][cmd][data...][xor].
     */
    protected static byte[] frame(int cmd, byte... data) {
        byte[] f = new byte[data.length + 3];
        f[0] = (byte) f.length;
        f[1] = (byte) cmd;
        System.arraycopy(data, 0, f, 2, data.length);
        for (int i = 1; i < f.length - 1; i++)
            f[f.length - 1] ^= f[i];
        return f;
    }
}
