/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the panel's home
 * automation. Commands on outputs and actuator channels (0x20: toggles, dimmer and shutter levels),
 * scenarios (0x2B, with or without a code, timed ones), time programs (0x2D toggle, 0x2C download
 * as 0x1A packets, 0x30 upload), thermostat set points (0x34) and load meter resets (0x5A) change
 * the PanelState; the replies are [15 05 n]/[15 0F]/[15 08 n]/[15 1E n] then [15 00] (a timed
 * scenario's on the first poll after it ends), or [F5 cmd] when refused, followed by the status
 * frames that show the new state (0x08, 0x09, 0x0E, 0x11, 0x1B). These serve every screen that
 * sends them (main screen, lights, commands, scenarios, the scenario code keypad, the door's
 * command). Actuator set-up 0x0B and the automation status frames (the load meter 0x35 too) also go
 * out with each poll cycle.
 */
package panelstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Map;

final class AutomationCommands {

    static final int COMMAND = 0x20, MACRO = 0x2B, READ_TIMER_PROG = 0x2C, TOGGLE_PROG = 0x2D,
            UPLOAD_PROG = 0x30, THERMOSTAT = 0x34, LOAD_RESET = 0x5A, PROG_DATA = 0x1A, ACK = 0xE6,
            NAK = 0xF5, REQ_STATE = 0x1F, SHUTTER = 6;

    private AutomationCommands() {
    }

    /** Sets the automation state of a new panel from its programming. */
    static void init(PanelState p) {
        PanelProgram g = p.program;
        Arrays.fill(p.temperature, 255);
        for (Map.Entry<Integer, PanelProgram.Item> a : g.actuators.entrySet())
            if (PanelProgram.num(a.getValue().attrs, "load", 0) > 0) {
                int slot = PanelProgram.num(a.getValue().attrs, "load", 0) - 1;
                p.loadTotal[slot] = PanelProgram.num(a.getValue().attrs, "total", 0);
                p.loadPartial[slot] = PanelProgram.num(a.getValue().attrs, "partial", 0);
            }
        for (Map.Entry<Integer, PanelProgram.Item> r : g.rooms.entrySet()) {
            p.temperature[r.getKey() - 1] = PanelProgram.num(r.getValue().attrs, "temp", 255);
            p.setPoint[r.getKey() - 1] = PanelProgram.num(r.getValue().attrs, "set", 40);
        }
        Arrays.fill(p.timePrograms, (byte) 0xFF);
        for (int np = 0; np < g.maxPrograms; np++) {
            PanelProgram.Item it = g.programs.get(np + 1);
            int o = np * 53;
            p.timePrograms[o] = 0;
            for (int nf = 0; nf < 2; nf++) {
                p.timePrograms[o + 5 + nf * 25] = 0;
                Arrays.fill(p.timePrograms, o + 6 + nf * 25, o + 26 + nf * 25, (byte) 0);
                String band = it == null ? null : it.attrs.get("band" + (nf + 1));
                if (band == null)
                    continue;
                String t = band.replace("-", "");
                for (int k = 0; k < 4; k++)
                    p.timePrograms[o + 1 + nf * 25 + k] = (byte) Integer.parseInt(t.substring(k * 2, k * 2 + 2));
                p.timePrograms[o + 5 + nf * 25] = 1;
                PanelProgram.setBits(p.timePrograms, o + 6 + nf * 25, it.areas);
            }
            p.timePrograms[o + 51] = 0;
            p.timePrograms[o + 52] = 0;
            if (it == null)
                continue;
            for (int d : listOf(it.attrs.get("days")))
                p.timePrograms[o] |= 1 << (d - 1);
            if ("yes".equals(it.attrs.get("on")))
                p.set(p.programsOn, np + 1, true);
            for (int k = 0; k < Math.min(16, it.name.length()); k++)
                p.timePrograms[labels(g) + np * 16 + k] = (byte) it.name.charAt(k);
        }
        syncProgramStates(p);
    }

    private static int[] listOf(String s) {
        return s == null ? new int[0] : Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private static int labels(PanelProgram g) {
        return g.type <= 3 ? 912 : 488;
    }

    /** Bit 7 of each program's first byte follows its state in StatoProgrammiOrario. */
    private static void syncProgramStates(PanelState p) {
        for (int np = 0; np < p.program.maxPrograms; np++)
            p.timePrograms[np * 53] = (byte) ((p.timePrograms[np * 53] & 0x7F) | (PanelState.bit(p.programsOn, np + 1) ? 0x80 : 0));
    }

    /** Frames of a poll cycle: set-up 0x0B and 0x11 in the first one, then 0x09, 0x1B and the load meter 0x35. */
    static void cycle(PanelState p, Deque<RelaySession.Out> q, boolean first) {
        if (first) {
            q.add(more -> status(0x0B, actuatorSetup(p), more));
            q.add(more -> status(0x11, extras(p), more));
        }
        q.add(more -> status(0x09, actuatorStatus(p), more));
        q.add(more -> status(0x1B, thermostats(p), more));
        q.add(more -> Frames.build(0x35, loads(p)));
    }

    /**
     * One frame from the app: true when it was an automation frame and the replies are queued, or
     * the ACK of a 0x1A packet with more to come (the session sends the first), false to leave it to
     * the session.
     */
    static boolean handle(PanelState p, byte[] f, Deque<RelaySession.Out> q) {
        int cmd = f[1] & 0xFF;
        if (cmd == REQ_STATE) {
            if (p.scenarioEnds > 0 && System.currentTimeMillis() >= p.scenarioEnds) {
                p.scenarioEnds = 0;
                q.addFirst(more -> Frames.build(0x15, 0x00, more ? 1 : 0));
            }
            return false;
        }
        if (cmd == ACK)
            return (f[2] & 0xFF) == PROG_DATA && !q.isEmpty();
        List<RelaySession.Out> replies = new ArrayList<>();
        synchronized (p) {
            switch (cmd) {
                case COMMAND:
                    if (!command(p, f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF))
                        return refuse(q, cmd);
                    reply(replies, 0x05, f[3] & 0xFF);
                    reply(replies, 0x00, -1);
                    break;
                case MACRO: {
                    // [scenario 1-based][code number, 0 = the code logged in]: the code must be allowed to run it
                    // (the installer runs any), a scenario that needs a code must be sent with one
                    int n = f[2] & 0xFF, number = f[3] == 0 ? p.loggedCode : f[3] & 0xFF;
                    PanelProgram.Item s = p.program.scenarios.get(n);
                    PanelProgram.Item code = p.program.codes.get(number);
                    if (s == null || code == null || (s.needsCode && f[3] == 0) || (number != p.program.installerNumber()
                            && Arrays.stream(code.scenarios).noneMatch(x -> x == n)))
                        return refuse(q, cmd);
                    for (int o : s.outputs)
                        p.set(p.outputsOn, o, true);
                    for (int a : s.areas)
                        p.set(p.armedAreas, a, true);
                    p.lastScenario = n;
                    reply(replies, 0x0F, -1);
                    int time = PanelProgram.num(s.attrs, "time", 0);
                    if (time == 0)
                        reply(replies, 0x00, -1);
                    else
                        p.scenarioEnds = System.currentTimeMillis() + time * 1000L;
                    break;
                }
                case TOGGLE_PROG: {
                    int n = f[2] & 0xFF;
                    if (n < 1 || n > p.program.maxPrograms || !p.program.programs.containsKey(n))
                        return refuse(q, cmd);
                    p.set(p.programsOn, n, f.length == 6 ? f[4] == 1 : !PanelState.bit(p.programsOn, n));
                    syncProgramStates(p);
                    reply(replies, 0x08, n);
                    reply(replies, 0x00, -1);
                    break;
                }
                case THERMOSTAT: {
                    int room = f[2] & 0xFF;
                    PanelProgram.Item r = p.program.rooms.get(room);
                    if (r == null || PanelProgram.num(r.attrs, "clima", 0) == 0)
                        return refuse(q, cmd);
                    p.setPoint[room - 1] = f[3] & 0xFF;
                    break;
                }
                case LOAD_RESET: {
                    int slot = f[2] & 0xFF;
                    if (slot > 8)
                        return refuse(q, cmd);
                    Calendar now = Calendar.getInstance();
                    byte[] when = {(byte) now.get(Calendar.DAY_OF_MONTH), (byte) (now.get(Calendar.MONTH) + 1),
                            (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE)};
                    if (slot == 0) {
                        Arrays.fill(p.loadTotal, 0);
                        System.arraycopy(when, 0, p.loadTotalSince, 0, 3);
                    } else {
                        p.loadPartial[slot - 1] = 0;
                        System.arraycopy(when, 0, p.loadPartialSince, (slot - 1) * 5, 5);
                    }
                    reply(replies, 0x1E, slot);
                    reply(replies, 0x00, -1);
                    replies.add(more -> status(0x11, extras(p), more));
                    break;
                }
                case READ_TIMER_PROG: {
                    byte[] data = p.timePrograms.clone();
                    int total = (data.length + PanelProgram.PACKET - 1) / PanelProgram.PACKET;
                    q.clear();
                    for (int k = 0; k < total; k++) {
                        int from = k * PanelProgram.PACKET, len = Math.min(PanelProgram.PACKET, data.length - from);
                        byte[] d = new byte[len + 4];
                        d[0] = 1;
                        d[1] = (byte) (k + 1);
                        d[2] = (byte) total;
                        d[3] = (byte) len;
                        System.arraycopy(data, from, d, 4, len);
                        q.add(more -> Frames.build(PROG_DATA, d));
                    }
                    q.add(more -> Frames.build(PROG_DATA, 0, 0, 0, 1, 6));
                    return true;
                }
                case UPLOAD_PROG: {
                    q.clear();
                    if ((f[4] & 0xFF) == 0xE6 && f.length == 6) {
                        // end packet: [2] = number of chunks sent; the panel takes the new programs
                        if ((f[2] & 0xFF) != p.uploadChunks)
                            return refuse(q, cmd);
                        System.arraycopy(p.upload, 0, p.timePrograms, 0, p.timePrograms.length);
                        for (int np = 0; np < p.program.maxPrograms; np++)
                            p.set(p.programsOn, np + 1, (p.timePrograms[np * 53] & 0x80) != 0);
                        q.add(more -> status(0x08, p.status(), more));
                        return true;
                    }
                    int off = (f[2] & 0xFF) | (f[3] & 0xFF) << 8, lun = f[4] & 0xFF;
                    boolean busy = p.busyChunks > 0;
                    if (busy)
                        p.busyChunks--;
                    boolean ok = !busy && lun <= 48 && off + lun <= p.upload.length && f.length == lun + 6;
                    if (ok) {
                        if (off == 0)
                            p.uploadChunks = 0;
                        System.arraycopy(f, 5, p.upload, off, lun);
                        p.uploadChunks++;
                    }
                    q.add(more -> Frames.build(UPLOAD_PROG, f[2], f[3], f[4], ok ? ACK : NAK, 2));
                    return true;
                }
                default:
                    return false;
            }
        }
        q.clear();
        q.addAll(replies);
        q.add(more -> status(0x08, p.status(), more));
        q.add(more -> status(0x09, actuatorStatus(p), more));
        q.add(more -> status(0x0E, p.periodic(), more));
        if (cmd == THERMOSTAT)
            q.add(more -> status(0x1B, thermostats(p), more));
        return true;
    }

    private static boolean refuse(Deque<RelaySession.Out> q, int cmd) {
        q.clear();
        q.add(more -> Frames.build(NAK, cmd));
        return true;
    }

    private static void reply(List<RelaySession.Out> replies, int sub, int arg) {
        replies.add(more -> arg < 0 ? Frames.build(0x15, sub, more ? 1 : 0) : Frames.build(0x15, sub, arg, more ? 1 : 0));
    }

    private static byte[] status(int cmd, byte[] payload, boolean more) {
        byte[] d = Arrays.copyOf(payload, payload.length + 1);
        d[payload.length] = (byte) (more ? 1 : 0);
        return Frames.build(cmd, d);
    }

    /**
     * 0x20: num 1..outputs drives an output (7 on, 0 off); above, actuator channel num-outputs: a
     * shutter pair (_U then _D, type 6) goes to level value-10 (21 = all the way: open on _U,
     * closed on _D; 0 = stop), any other channel takes the value (7/0, or a dimmer's level).
     */
    private static boolean command(PanelState p, int code, int num, int value) {
        PanelProgram g = p.program;
        PanelProgram.Item c = g.codes.get(code);
        if (c == null || num < 1)
            return false;
        if (num <= g.maxOutputs) {
            PanelProgram.Item o = g.outputs.get(num);
            if (o == null || !o.app || Arrays.stream(c.outputs).noneMatch(n -> n == num))
                return false;
            p.set(p.outputsOn, num, value != 0);
            return true;
        }
        int ch = num - g.maxOutputs;
        PanelProgram.Item a = g.actuators.get(ch);
        if (ch > 64 || Arrays.stream(c.actuators).noneMatch(m -> m == (ch + 1) / 2))
            return false;
        PanelProgram.Item up = g.actuators.get(ch % 2 == 0 ? ch - 1 : ch);
        if (up != null && up.type == SHUTTER && up.name.endsWith("_U") && g.actuators.containsKey(up == a ? ch + 1 : ch)) {
            int module = (ch - 1) / 2;
            if (value > 10)
                p.shutters[module] = (byte) (value == 21 ? (ch % 2 == 1 ? 1 : 11) : value - 10);
            else if (value != 0)
                return false;
            return true;
        }
        if (a == null)
            return false;
        p.actuators[ch - 1] = (byte) value;
        return true;
    }

    /** 0x0B: modules 4, double modules 4, dimmers (1st channel) 4, climate 8, types 64, dimmers (2nd channel) 4, load slots 8, load limit. */
    static byte[] actuatorSetup(PanelState p) {
        PanelProgram g = p.program;
        byte[] b = new byte[97];
        Arrays.fill(b, 20, 84, (byte) 0xFF);
        for (Map.Entry<Integer, PanelProgram.Item> e : g.actuators.entrySet()) {
            int ch = e.getKey(), module = (ch + 1) / 2;
            PanelProgram.Item a = e.getValue();
            PanelProgram.setBits(b, 0, new int[]{module});
            if (ch % 2 == 0)
                PanelProgram.setBits(b, 4, new int[]{module});
            if ("yes".equals(a.attrs.get("dimmer")))
                PanelProgram.setBits(b, ch % 2 == 1 ? 8 : 84, new int[]{module});
            b[20 + ch - 1] = (byte) a.type;
            int slot = PanelProgram.num(a.attrs, "load", 0);
            if (slot > 0)
                b[88 + slot - 1] = (byte) ch;
        }
        b[96] = (byte) g.loadLimit;
        return b;
    }

    /**
     * 0x09: channel states 64, channel powers 64 (tens of W, 255 = none), load powers 8 x LE16 and
     * their sum LE16 (tens of W), restore mask, shutter levels 32. The overload flag (Stato[3] bit
     * 7 of 0x0E) follows the sum against the limit.
     */
    static synchronized byte[] actuatorStatus(PanelState p) {
        PanelProgram g = p.program;
        byte[] b = new byte[179];
        System.arraycopy(p.actuators, 0, b, 0, 64);
        Arrays.fill(b, 64, 128, (byte) 0xFF);
        int sum = 0;
        for (Map.Entry<Integer, PanelProgram.Item> e : g.actuators.entrySet()) {
            int ch = e.getKey(), power = PanelProgram.num(e.getValue().attrs, "power", -1);
            int load = power < 0 || p.actuators[ch - 1] == 0 ? 0 : power * Math.min(7, p.actuators[ch - 1]) / 7;
            if (power >= 0)
                b[64 + ch - 1] = (byte) load;
            int slot = PanelProgram.num(e.getValue().attrs, "load", 0);
            if (slot > 0) {
                b[128 + (slot - 1) * 2] = (byte) load;
                b[128 + (slot - 1) * 2 + 1] = (byte) (load >> 8);
            }
            sum += load;
        }
        b[144] = (byte) sum;
        b[145] = (byte) (sum >> 8);
        System.arraycopy(p.shutters, 0, b, 147, 32);
        if (g.loadLimit > 0 && sum * 10 > g.loadLimit * 100)
            p.flags[3] |= (byte) 0x80;
        else
            p.flags[3] &= 0x7F;
        return b;
    }

    /** 0x11: zone faults 42, zones 42, keypad types 14, partial-load since 8 x 5, total since 3. */
    static byte[] extras(PanelState p) {
        byte[] b = new byte[141];
        System.arraycopy(p.loadPartialSince, 0, b, 98, 40);
        System.arraycopy(p.loadTotalSince, 0, b, 138, 3);
        return b;
    }

    /**
     * 0x35, no flow flag: hour and day 8 x LE16 (tens of Wh; this panel keeps none), partial and
     * total 8 x LE32 (Wh).
     */
    static byte[] loads(PanelState p) {
        byte[] b = new byte[96];
        for (int s = 0; s < 8; s++)
            for (int k = 0; k < 4; k++) {
                b[32 + s * 4 + k] = (byte) (p.loadPartial[s] >> k * 8);
                b[64 + s * 4 + k] = (byte) (p.loadTotal[s] >> k * 8);
            }
        return b;
    }

    /** 0x1B: 16 rooms x (temperature, set point, flags). */
    static byte[] thermostats(PanelState p) {
        byte[] b = new byte[48];
        for (int r = 0; r < 16; r++) {
            b[r * 3] = (byte) p.temperature[r];
            b[r * 3 + 1] = (byte) p.setPoint[r];
        }
        return b;
    }
}
