/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the intruder-alarm
 * commands of one app link, answered from the panel's state (PanelState), which they change:
 *   0x2E arm/disarm areas     -> [1C forcedOk zones] when open zones stop an arming, then [15 00]
 *   0x31 stop an alarm        -> [15 00]
 *   0x22 erase alarm memory   -> [15 00], then the new 0x14
 *   0x23 start chime set-up   -> [15 15] [15 00]
 *   0x24 chime of a zone      -> [15 07 hi lo] [15 00]
 *   0x25 bypass code          -> [15 15] [16 code bypassable] [15 00] (code 0 = wrong code)
 *   0x26 bypass a zone        -> [15 06 hi lo] [15 00]
 *   0x29 read the event log   -> [15 03 1|2] then 0x17 pages of 8-byte events, each on the app's
 *                                ACK, then [17 00 00 00 01 06]
 *   0x2B scenario with a code -> [15 0F] [15 00]
 * A refused command gets [F5 cmd]; a busy panel refuses them all, a silent one answers none (the
 * code check 0x2A included, which RelaySession answers otherwise).
 * 0x14 and 0x1D (zones open or bypassed) join the status cycle whenever they change.
 */
package panelstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class AlarmCommands {

    static final int ARM = 0x2E, STOP_ALARM = 0x31, ERASE_MEMORY = 0x22, CHIME_INIT = 0x23, CHIME = 0x24,
            BYPASS_CODE = 0x25, BYPASS = 0x26, READ_LOG = 0x29, SCENARIO = 0x2B;
    /** Events in one 0x17 page. */
    static final int PAGE_EVENTS = 24;

    private final RelaySession s;
    private byte[] sentMemory, sentOpen;

    AlarmCommands(RelaySession s) {
        this.s = s;
    }

    /** Answers an alarm command, or the ACK of a log page; false for any other frame. */
    boolean handle(byte[] f) throws IOException {
        int cmd = f[1] & 0xFF;
        if (cmd == RelaySession.ACK)
            return s.last != null && (s.last[1] & 0xFF) == 0x17 && s.last[2] != 0 && next();
        if (cmd == SCENARIO && (f.length < 5 || f[3] == 0))
            return false; // a scenario without a code is not an alarm command
        PanelState p = s.panel;
        if (cmd == RelaySession.CODE_LOGIN && !p.busy && !p.silent)
            return false; // the code check is RelaySession's
        if (cmd != ARM && cmd != STOP_ALARM && cmd != ERASE_MEMORY && cmd != CHIME_INIT && cmd != CHIME
                && cmd != BYPASS_CODE && cmd != BYPASS && cmd != READ_LOG && cmd != SCENARIO && cmd != RelaySession.CODE_LOGIN)
            return false;
        if (p.silent)
            return true;
        boolean done;
        synchronized (p) {
            s.queue.clear();
            done = !p.busy && answer(p, cmd, f);
        }
        if (!done) {
            s.queue.clear();
            s.pause(300);
            s.send(Frames.build(RelaySession.NAK, cmd));
        } else {
            s.sendReply();
        }
        return true;
    }

    private boolean next() throws IOException {
        s.sendNext();
        return true;
    }

    /** Changes the state and queues the answer; false refuses the command. */
    private boolean answer(PanelState p, int cmd, byte[] f) {
        switch (cmd) {
            case ARM:
                return arm(p, f);
            case STOP_ALARM:
                return stopAlarm(p, f[2] & 0xFF, f[3] & 0xFF);
            case ERASE_MEMORY:
                if ((p.flags[0] & 0x80) != 0)
                    return false; // not while an alarm is under way
                Arrays.fill(p.alarmMemory, (byte) 0);
                reply(0x00);
                return true;
            case CHIME_INIT:
                reply(0x15);
                reply(0x00);
                return true;
            case CHIME:
                return chime(p, f);
            case BYPASS_CODE:
                return bypassCode(p, f);
            case BYPASS:
                return bypass(p, f);
            case READ_LOG:
                readLog(p);
                return true;
            default:
                return scenario(p, f[2] & 0xFF, f[3] & 0xFF);
        }
    }

    private void reply(int... sub) {
        s.queue.add(more -> {
            int[] d = Arrays.copyOf(sub, sub.length + 1);
            d[sub.length] = more ? 1 : 0;
            return Frames.build(0x15, d);
        });
    }

    private void status(int cmd, byte[] payload) {
        s.queue.add(more -> RelaySession.status(cmd, payload, more));
    }

    private static boolean has(int[] list, int n) {
        for (int v : list)
            if (v == n)
                return true;
        return false;
    }

    /** 0x2E [code][stay][forced allowed][delayed][forced][self-coercion][alarm][areas 4]. */
    private boolean arm(PanelState p, byte[] f) {
        int code = f[2] & 0xFF;
        PanelProgram.Item c = p.program.codes.get(code);
        if (code != 0 && c == null)
            return false;
        byte[] want = Arrays.copyOfRange(f, 9, 13);
        boolean arming = false;
        for (int a = 1; a <= 32; a++) {
            boolean on = PanelState.bit(want, a);
            if (on == PanelState.bit(p.armedAreas, a))
                continue;
            // quick arming (code 0) only arms; a code changes only its own areas
            if (!p.program.areas.containsKey(a) || (code == 0 ? !on : !has(c.areas, a)))
                return false;
            arming |= on;
        }
        byte[] missed = new byte[42];
        boolean anyMissed = false;
        for (Map.Entry<Integer, PanelProgram.Item> z : p.program.zones.entrySet()) {
            if (!PanelState.bit(p.openZones, z.getKey()) || PanelState.bit(p.bypassedZones, z.getKey()))
                continue;
            for (int a : z.getValue().areas)
                if (PanelState.bit(want, a) && !PanelState.bit(p.armedAreas, a)) {
                    missed[(z.getKey() - 1) / 8] |= 1 << ((z.getKey() - 1) % 8);
                    anyMissed = true;
                }
        }
        boolean forcedOk = code == 0 ? f[4] != 0 : (c.flags & 4) != 0;
        if (anyMissed && !(forcedOk && f[6] != 0)) {
            byte[] d = new byte[43];
            d[0] = (byte) (forcedOk ? 1 : 0);
            System.arraycopy(missed, 0, d, 1, 42);
            status(0x1C, d);
            reply(0x00);
            return true;
        }
        for (int a = 1; a <= 32; a++) {
            boolean on = PanelState.bit(want, a);
            if (on == PanelState.bit(p.armedAreas, a))
                continue;
            p.set(p.armedAreas, a, on);
            int event = on ? (f[6] != 0 ? 7 : f[3] != 0 ? 8 : 1) : (f[7] != 0 ? 3 : 2);
            p.log(event, 6, a, code);
        }
        if (arming && p.exitDelay > 0) {
            p.exitDelayEnd = System.currentTimeMillis() + p.exitDelay * 1000L;
            p.flags[0] |= 0x02;
        }
        if (!arming) {
            p.exitDelayEnd = 0;
            p.flags[0] &= ~0x02;
            clearAlarms(p);
        }
        reply(0x00);
        return true;
    }

    /** Zones whose areas are all disarmed leave the alarm; the alarm ends with the last of them. */
    private static void clearAlarms(PanelState p) {
        boolean any = false;
        for (Map.Entry<Integer, PanelProgram.Item> z : p.program.zones.entrySet()) {
            boolean armed = false;
            for (int a : z.getValue().areas)
                armed |= PanelState.bit(p.armedAreas, a);
            if (!armed)
                p.set(p.alarmZones, z.getKey(), false);
            any |= PanelState.bit(p.alarmZones, z.getKey());
        }
        if (!any)
            p.flags[0] &= ~0x80;
    }

    /** 0x31 [code][op]: 4 self-coercion, 5 coercion, 6/7 robbery, 8 block: the alarm stops, the areas stay armed. */
    private boolean stopAlarm(PanelState p, int code, int op) {
        if (!p.program.codes.containsKey(code) || op < 4 || op > 8)
            return false;
        if (op == 4 || op == 5)
            p.flags[2] &= ~0x01;
        if (op == 6 || op == 7)
            p.flags[0] &= ~0x20;
        if (op == 8) {
            Arrays.fill(p.alarmZones, (byte) 0);
            p.flags[0] &= ~0x80;
        }
        reply(0x00);
        return true;
    }

    /** 0x24 [hi][lo] toggles, or [hi][lo][code][FF on / 00 off]. */
    private boolean chime(PanelState p, byte[] f) {
        int zone = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
        if (!p.program.zones.containsKey(zone))
            return false;
        p.set(p.chimeZones, zone, f.length < 7 ? !PanelState.bit(p.chimeZones, zone) : f[5] != 0);
        reply(0x07, zone >> 8, zone & 0xFF);
        reply(0x00);
        return true;
    }

    private static int codeOf(PanelState p, byte[] f) {
        String pin = new String(f, 3, f[2] & 0xFF, StandardCharsets.US_ASCII);
        for (Map.Entry<Integer, PanelProgram.Item> c : p.program.codes.entrySet())
            if (c.getValue().pin.equals(pin))
                return c.getKey();
        return 0;
    }

    /** Zones in the code's areas, if the code may bypass (flag bit 1). */
    private static byte[] bypassable(PanelState p, int code) {
        byte[] b = new byte[42];
        PanelProgram.Item c = p.program.codes.get(code);
        if (c == null || (c.flags & 2) == 0)
            return b;
        for (Map.Entry<Integer, PanelProgram.Item> z : p.program.zones.entrySet())
            for (int a : z.getValue().areas)
                if (has(c.areas, a))
                    b[(z.getKey() - 1) / 8] |= 1 << ((z.getKey() - 1) % 8);
        return b;
    }

    /** 0x25 [digits][pin]. */
    private boolean bypassCode(PanelState p, byte[] f) {
        int code = codeOf(p, f);
        byte[] d = new byte[43];
        d[0] = (byte) code;
        System.arraycopy(bypassable(p, code), 0, d, 1, 42);
        reply(0x15);
        status(0x16, d);
        reply(0x00);
        return true;
    }

    /** 0x26 [hi][lo][code][1 include / 0 bypass]. */
    private boolean bypass(PanelState p, byte[] f) {
        int zone = (f[2] & 0xFF) << 8 | (f[3] & 0xFF), code = f[4] & 0xFF;
        if (zone < 1 || zone > 336 || !PanelState.bit(bypassable(p, code), zone))
            return false;
        boolean include = f[5] != 0;
        p.set(p.bypassedZones, zone, !include);
        p.log(include ? 11 : 10, 4 | (zone - 1) >> 8, (zone - 1) & 0xFF, code);
        reply(0x06, zone >> 8, zone & 0xFF);
        reply(0x00);
        return true;
    }

    /** Pages [17][1][page][pages][length][events], newest event first, on the ACK of the one before. */
    private void readLog(PanelState p) {
        byte[][] ev = p.events.toArray(new byte[0][]);
        int pages = (ev.length + PAGE_EVENTS - 1) / PAGE_EVENTS;
        reply(0x03, pages == 0 ? 2 : 1);
        for (int page = 1; page <= pages; page++) {
            int from = (page - 1) * PAGE_EVENTS, n = Math.min(PAGE_EVENTS, ev.length - from);
            byte[] d = new byte[4 + n * 8];
            d[0] = 1;
            d[1] = (byte) page;
            d[2] = (byte) pages;
            d[3] = (byte) (n * 8);
            for (int i = 0; i < n; i++)
                System.arraycopy(ev[ev.length - 1 - from - i], 0, d, 4 + i * 8, 8);
            s.queue.add(more -> Frames.build(0x17, d));
        }
        s.queue.add(more -> Frames.build(0x17, 0, 0, 0, 1, 6));
    }

    /** 0x2B [scenario][code]: the code must be allowed to run the scenario. */
    private boolean scenario(PanelState p, int n, int code) {
        PanelProgram.Item c = p.program.codes.get(code);
        if (c == null || !p.program.scenarios.containsKey(n)
                || (code != p.program.installerNumber() && !has(c.scenarios, n)))
            return false;
        p.lastScenario = n;
        reply(0x0F);
        reply(0x00);
        return true;
    }

    /** Adds 0x14 and 0x1D to a status cycle when they changed since this link last had them. */
    void queueStatus() {
        PanelState p = s.panel;
        byte[] memory = p.alarmMemory();
        byte[] open = new byte[42];
        synchronized (p) {
            for (int i = 0; i < 42; i++)
                open[i] = (byte) (p.openZones[i] | p.bypassedZones[i]);
        }
        if (sentMemory == null)
            sentMemory = memory; // the first cycle has it already
        if (!Arrays.equals(memory, sentMemory))
            status(0x14, sentMemory = memory);
        if (!Arrays.equals(open, sentOpen))
            status(0x1D, sentOpen = open);
    }
}
