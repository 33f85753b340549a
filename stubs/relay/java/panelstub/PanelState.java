/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the live state of
 * one panel, kept in memory and shared by every app connected to it, and the status frames built
 * from it as DatiImpianto.deserialize reads them (payload only: the session adds the command byte
 * and the trailing flow flag). Bit n of a mask is bit n%8 of byte n/8; areas, zones, outputs and
 * codes are numbered from 1.
 */
package panelstub;

import java.util.Calendar;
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
        byte[] head = {
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                (byte) now.get(Calendar.DAY_OF_WEEK), (byte) program.codeDigits()};
        return concat(head, new byte[9], new byte[4], flags, new byte[3]);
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
