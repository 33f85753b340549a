/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the live state of
 * one panel, kept in memory and shared by every app connected to it, and the status frames built
 * from it as DatiImpianto.deserialize reads them (payload only: the session adds the command byte
 * and the trailing flow flag). Bit n of a mask is bit n%8 of byte n/8; areas, zones, outputs and
 * codes are numbered from 1.
 */
package panelstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PanelState {

    final PanelProgram program;

    /** Armed areas (StatoAree). */
    public final byte[] armedAreas = new byte[4];
    /** Open zones (StatoZone). */
    public final byte[] openZones = new byte[42];
    /** Bypassed zones (not in ZoneIncluse). */
    public final byte[] bypassedZones = new byte[42];
    /** Zones in alarm (ZoneAllarme). */
    public final byte[] alarmZones = new byte[42];
    /** Chime zones (ZoneChime). */
    public final byte[] chimeZones = new byte[42];
    /** Outputs on (StatoUscite). */
    public final byte[] outputsOn = new byte[18];
    /** Timed programs on (StatoProgrammiOrario). */
    public final byte[] programsOn = new byte[2];
    /** Troubles (Anomalie), 1056 bits. */
    public final byte[] troubles = new byte[132];
    /** Alarm memory (MemAllarmi), 1390 bits. */
    public final byte[] alarmMemory = new byte[174];
    /** Status flags of the periodic frame (Stato[0..6]). */
    public final byte[] flags = new byte[7];
    /** Code number of the last code login, 0 = wrong code, -1 = none. */
    public int loggedCode = -1;
    /** Panel clock minus this machine's, in ms (SET_DATE / SET_TIME). */
    public long clockOffset;
    /** Remote technician window left (GRANT_PROGR), 0 = closed. */
    public int technicianTime;
    /** GSM (0x10): signal 0-5, credit euros and cents, network type, network status bits, operator. */
    public int gsmSignal = 4, gsmCredit = 5, gsmCreditCents = 30, gsmNetwork = 2, gsmStatus = 0x10;
    public String gsmOperator = "TIM";
    /** SIM expiry month, day, year-2000 (SET_SIM_EXPIRE); 0xFF = not set. */
    public byte[] simExpiry = {-1, -1, -1};
    /** Activation codes the cloud has already used (enable_premium answers FF). */
    public final java.util.Set<String> usedActivationCodes = new java.util.HashSet<>();
    /** Actuator channels (StatoComandiAttuatori): 0 off, 7 on, a dimmer's level. */
    public final byte[] actuators = new byte[64];
    /** Shutter level of each actuator module: 1 open .. 11 closed, 0 unknown. */
    public final byte[] shutters = new byte[32];
    /** Thermostat of each room: temperature and set point in half degrees (255 = none). */
    public final int[] temperature = new int[16], setPoint = new int[16];
    /** Load meter of the 8 slots: total and partial consumption, partial since d m y h min, total since d m y. */
    public final int[] loadTotal = new int[8], loadPartial = new int[8];
    public final byte[] loadPartialSince = new byte[40], loadTotalSince = new byte[3];
    /** Time programs (the 1168 bytes of the 0x1A download), the 0x30 upload and its chunk count. */
    public final byte[] timePrograms = new byte[1168], upload = new byte[1168];
    public int uploadChunks;
    /** Upload chunks the panel still answers busy (F5 in byte 4) before it takes them again. */
    public int busyChunks;
    /** When the running scenario ends ([15 00] on the next poll), 0 = none. */
    public long scenarioEnds;
    /** Exit delay in seconds started by an arming (0 = none), and when the running one ends. */
    public int exitDelay;
    public long exitDelayEnd;
    /** Event log, oldest first: 8-byte records as FunzioniUtili.ConversioneEvento reads them. */
    public final List<byte[]> events = new ArrayList<>();
    /**
     * Busy (keypad programming): the panel's commands are refused with F5, as in local programming
     * (Stato[2] bit 7, see refuses()). Silent: no command gets an answer (polls still do).
     */
    public volatile boolean busy, silent;
    /** Last scenario run with a code (1-based), 0 = none. */
    public int lastScenario;

    PanelState(PanelProgram program) {
        this.program = program;
        AutomationCommands.init(this);
    }

    /** The installer sets which outputs a code may drive. */
    public synchronized void setCodeOutputs(int code, int... outputs) {
        program.codes.get(code).outputs = outputs;
    }

    public String serial() {
        return program.serial;
    }

    static boolean bit(byte[] mask, int oneBased) {
        return (mask[(oneBased - 1) / 8] & (1 << ((oneBased - 1) % 8))) != 0;
    }

    public synchronized void set(byte[] mask, int oneBased, boolean on) {
        if (on)
            mask[(oneBased - 1) / 8] |= 1 << ((oneBased - 1) % 8);
        else
            mask[(oneBased - 1) / 8] &= ~(1 << ((oneBased - 1) % 8));
    }

    /**
     * Logs an event: [hour][min][sec][day<<3 | aux][year][month<<4 | event][x][y]; aux 6 = from
     * the cloud, y the code number.
     */
    public synchronized void log(int event, int aux, int x, int y) {
        Calendar now = Calendar.getInstance();
        events.add(new byte[]{(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND), (byte) (now.get(Calendar.DAY_OF_MONTH) << 3 | aux),
                (byte) (now.get(Calendar.YEAR) - 2000), (byte) ((now.get(Calendar.MONTH) + 1) << 4 | event),
                (byte) x, (byte) y});
    }

    /** Seconds left of the exit delay; its flag (Stato[0] bit 1) drops when it ends. */
    synchronized int exitDelayLeft() {
        long left = exitDelayEnd - System.currentTimeMillis();
        if (left <= 0 && exitDelayEnd != 0) {
            exitDelayEnd = 0;
            flags[0] &= ~0x02;
        }
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** A busy panel, or one in local programming, refuses the panel's commands. */
    synchronized boolean refuses() {
        return busy || (flags[2] & 0x80) != 0;
    }

    /** Code login (0x2A): the number of the code with this pin, 0 if none. */
    public synchronized int login(String pin) {
        loggedCode = 0;
        for (Map.Entry<Integer, PanelProgram.Item> c : program.codes.entrySet())
            if (c.getValue().pin.equals(pin))
                loggedCode = c.getKey();
        return loggedCode;
    }

    private byte[] mask(int size, Iterable<Integer> oneBased) {
        byte[] b = new byte[size];
        for (int n : oneBased)
            b[(n - 1) / 8] |= 1 << ((n - 1) % 8);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts)
            len += p.length;
        byte[] out = new byte[len];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, o, p.length);
            o += p.length;
        }
        return out;
    }

    /** 0x08: armed areas 4, open zones 42, outputs 18, programs 2, alarm zones 42, aux 3. */
    public synchronized byte[] status() {
        return concat(armedAreas, openZones, outputsOn, programsOn, alarmZones, new byte[3]);
    }

    /** 0x0D: used zones 42, armed zones 42 (in an armed area and not bypassed). */
    public synchronized byte[] zones() {
        byte[] used = mask(42, program.zones.keySet());
        byte[] armed = new byte[42];
        for (Map.Entry<Integer, PanelProgram.Item> z : program.zones.entrySet()) {
            boolean on = false;
            for (int a : z.getValue().areas)
                on |= bit(armedAreas, a);
            if (on && !bit(bypassedZones, z.getKey()))
                armed[(z.getKey() - 1) / 8] |= 1 << ((z.getKey() - 1) % 8);
        }
        return concat(used, armed);
    }

    /** 0x0F: included zones 42, chime zones 42. */
    public synchronized byte[] zonesExtra() {
        byte[] included = mask(42, program.zones.keySet());
        for (int i = 0; i < 42; i++)
            included[i] &= ~bypassedZones[i];
        return concat(included, chimeZones);
    }

    /** 0x0A: outputs the app may drive 18, climate outputs 18, output types 144. */
    public synchronized byte[] paramOut() {
        byte[] app = new byte[18];
        byte[] types = new byte[144];
        for (Map.Entry<Integer, PanelProgram.Item> o : program.outputs.entrySet()) {
            if (o.getValue().app)
                app[(o.getKey() - 1) / 8] |= 1 << ((o.getKey() - 1) % 8);
            types[o.getKey() - 1] = (byte) o.getValue().type;
        }
        return concat(app, new byte[18], types);
    }

    /** 0x12: areas 4, quick-arm areas 4, keypad areas 4, keypad flags, keypad scenarios 2, systems 8x4. */
    public synchronized byte[] areasExtra() {
        byte[] areas = mask(4, program.areas.keySet());
        byte[] systems = new byte[32];
        for (Map.Entry<Integer, PanelProgram.Item> s : program.systems.entrySet())
            if (s.getKey() <= 8)
                PanelProgram.setBits(systems, (s.getKey() - 1) * 4, s.getValue().areas);
        return concat(areas, areas, areas, new byte[1], mask(2, program.scenarios.keySet()), systems);
    }

    /** 0x18: 16 x (param, icon); param bit 0 code needed, bit 1 enabled, high nibble type. */
    public synchronized byte[] macros() {
        byte[] b = new byte[32];
        for (Map.Entry<Integer, PanelProgram.Item> s : program.scenarios.entrySet()) {
            if (s.getKey() > 16)
                continue;
            PanelProgram.Item it = s.getValue();
            b[(s.getKey() - 1) * 2] = (byte) ((it.type & 0x0F) << 4 | 2 | (it.needsCode ? 1 : 0));
            b[(s.getKey() - 1) * 2 + 1] = (byte) it.icon;
        }
        return b;
    }

    /** 0x13: troubles. */
    public synchronized byte[] troubles() {
        return troubles.clone();
    }

    /** 0x14: alarm memory. */
    public synchronized byte[] alarmMemory() {
        return alarmMemory.clone();
    }

    /**
     * 0x0E: date dd mm yy hh mm ss weekday, code digits, exit and entry delay, double-disarm code
     * and key, chime warning, robbery and coercion timers, chime zone BE16, coercion areas 4,
     * flags 7, cloud expiry warning, its voice flag, technician programming time.
     */
    public synchronized byte[] periodic() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        byte[] head = {
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                (byte) now.get(Calendar.DAY_OF_WEEK), (byte) program.codeDigits()};
        // exit delay left; chime warning: the first open zone that has the chime on
        byte[] delays = new byte[9];
        delays[0] = (byte) exitDelayLeft();
        for (int z = 1; z <= 42 * 8; z++)
            if (bit(chimeZones, z) && bit(openZones, z)) {
                delays[4] = 1;
                delays[7] = (byte) (z >> 8);
                delays[8] = (byte) z;
                break;
            }
        return concat(head, delays, new byte[4], flags, new byte[] {0, 0, (byte) technicianTime});
    }

    /** 0x10: signal, credit 2, network type, network status, SIM expiry mm dd yy, operator 16 (0xFF padded). */
    public synchronized byte[] gsm() {
        byte[] b = new byte[24];
        java.util.Arrays.fill(b, 8, 24, (byte) 0xFF);
        b[0] = (byte) gsmSignal;
        b[1] = (byte) gsmCredit;
        b[2] = (byte) gsmCreditCents;
        b[3] = (byte) gsmNetwork;
        b[4] = (byte) gsmStatus;
        System.arraycopy(simExpiry, 0, b, 5, 3);
        for (int i = 0; i < Math.min(16, gsmOperator.length()); i++)
            b[8 + i] = (byte) gsmOperator.charAt(i);
        return b;
    }

    /**
     * 0x19: code record: number, authority level, flags, 0, areas 4, outputs 18, actuators 4.
     * Number 0 (wrong code) gives an empty record.
     */
    public synchronized byte[] codeRecord(int number) {
        byte[] b = new byte[30];
        PanelProgram.Item c = program.codes.get(number);
        if (c == null)
            return b;
        b[0] = (byte) number;
        b[1] = (byte) c.level;
        b[2] = (byte) c.flags;
        PanelProgram.setBits(b, 4, c.areas);
        PanelProgram.setBits(b, 8, c.outputs);
        PanelProgram.setBits(b, 26, c.actuators);
        return b;
    }
}
