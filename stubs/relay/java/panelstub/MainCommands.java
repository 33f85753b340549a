/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the commands of
 * the configuration and information screens. Each one changes the panel's state and gets its
 * answer as the app reads it: the frames that show the new state, then [15 00] done; [F5 cmd]
 * refused. Status-like frames carry the flow flag (1 on all but the last frame of an answer).
 * Outputs (0x20) and scenarios (0x2B) are AutomationCommands'.
 *
 * A busy panel (local programming) refuses the panel's commands (RelaySession); enable_premium is
 * the cloud's, which never activates a plan.
 */
package panelstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

final class MainCommands {

    static final int SET_SIM_EXPIRE = 0x21, SET_DATE = 0x27, SET_TIME = 0x28, ENABLE_PREMIUM = 0x81,
            GRANT_PROGR = 0x84;
    /** Remote technician window the panel opens on GRANT_PROGR on (periodic frame, last byte). */
    static final int TECHNICIAN_WINDOW = 60;

    private MainCommands() {
    }

    /** The answer to one app frame, in sending order, or null when it is none of these commands. */
    static List<byte[]> answer(PanelState p, byte[] f) {
        int cmd = f[1] & 0xFF;
        switch (cmd) {
            case SET_SIM_EXPIRE: case SET_DATE: case SET_TIME: case GRANT_PROGR:
                break;
            case ENABLE_PREMIUM: {
                // the relay never activates a plan: a code already used gets FF, any other F5
                StringBuilder code = new StringBuilder();
                for (int i = 2; i < f.length - 1; i++)
                    code.append(f[i]);
                return List.of(Frames.build(p.usedActivationCodes.contains(code.toString()) ? 0xFF : 0xF5, cmd));
            }
            default:
                return null;
        }
        synchronized (p) {
            List<byte[]> out = run(p, cmd, f);
            return out != null ? out : List.of(Frames.build(0xF5, cmd));
        }
    }

    /** Carries out a command; null = refused. */
    private static List<byte[]> run(PanelState p, int cmd, byte[] f) {
        List<byte[]> out = new ArrayList<>();
        switch (cmd) {
            case SET_DATE:
            case SET_TIME: {
                // [weekday][dd][mm][yy][hh][mi][ss]: both carry the whole clock
                Calendar t = Calendar.getInstance();
                t.setLenient(false);
                t.clear();
                t.set(2000 + f[5], f[4] - 1, f[3], f[6], f[7], f[8]);
                try {
                    p.clockOffset = t.getTimeInMillis() - System.currentTimeMillis();
                } catch (IllegalArgumentException e) {
                    return null;
                }
                out.add(status(0x0E, p.periodic()));
                break;
            }
            case GRANT_PROGR: {
                // [on][code number]: only a master code (level 1) opens the panel to the technician
                PanelProgram.Item c = p.program.codes.get(f[3] & 0xFF);
                if (c == null || c.level != 1)
                    return null;
                p.technicianTime = f[2] != 0 ? TECHNICIAN_WINDOW : 0;
                break;
            }
            case SET_SIM_EXPIRE: {
                // [enabled][mm][dd][yy]
                if (f[2] != 0) {
                    Calendar t = Calendar.getInstance();
                    t.setLenient(false);
                    t.clear();
                    t.set(2000 + f[5], f[3] - 1, f[4]);
                    try {
                        t.getTimeInMillis();
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                    p.simExpiry = new byte[] {f[3], f[4], f[5]};
                } else {
                    p.simExpiry = new byte[] {-1, -1, -1};
                }
                out.add(status(0x10, p.gsm()));
                break;
            }
            default:
                return null;
        }
        out.add(Frames.build(0x15, 0x00, 0));
        return out;
    }

    /** Status frame with the flow flag "more follows" (the closing [15 00] ends the answer). */
    private static byte[] status(int cmd, byte[] payload) {
        byte[] d = Arrays.copyOf(payload, payload.length + 1);
        d[payload.length] = 1;
        return Frames.build(cmd, d);
    }
}
