/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): the programming
 * of one panel, read from a plain text file (stubs/relay/panel.txt), and the frames that carry it
 * to the app: panel limits 0x0C, programming sections 0x07 as DatiProgrammazione reads them, the
 * hello 0x50 and the panel data 0x40 of the add-plant check.
 *
 * File format, one item a line, '#' starts a comment:
 *   keyword [number] [key=value ...] [: name]
 * A "panel SERIAL" line starts a panel; the lines up to the next "panel" describe it. Numbers are
 * 1-based, lists are comma separated. Keywords:
 *   panel SERIAL [status=online|offline|busy|maintenance|expired] [: label]
 *   model type= firmware= hardware= module=
 *   limits zones= areas= outputs= codes= programs= scenarios= rooms= actuators=
 *   cloud user= password=                      (one line for each cloud account)
 *   area N : name
 *   zone N areas=a,b : name
 *   system N areas=a,b : name                   (the panel's 8 "impianti")
 *   output N [type=T] [app=yes|no] : name
 *   code N pin=DIGITS [level=L] [flags=F] [areas=..] [outputs=..] [scenarios=..] : name
 *   installer pin=DIGITS [level=L] [flags=F] : name   (code number = codes limit + 1)
 *   scenario N [icon=I] [code=yes|no] [type=T] [areas=..] [outputs=..] : name   (arms, switches on)
 *   room N icon=I [areas=..] [zones=..] [outputs=..] : name
 *   program N : name      key N : name      remote N : name
 *   actuator N [type=T] [dimmer=yes] [power=P] [load=S] : name   (channel N 1..64, two a module;
 *                                               load = priority slot 1..8 of a load)
 * Home automation extras (AutomationCommands): limits loadlimit= (hundreds of W); code
 * actuators= (modules); room actuators= (channels) clima= manager= heat= cool= temp= set= (half
 * degrees); program on=yes days=1,..7 band1=HHMM-HHMM band2=HHMM-HHMM areas=; scenario
 * outputs= (switched on) time= (seconds it runs).
 * All pins have the same number of digits (4 or 6).
 */
package panelstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

final class PanelProgram {

    static final int LABEL = 16;
    static final int PACKET = 192;

    static final class Item {
        String name = "";
        int[] areas = new int[0];
        int[] zones = new int[0];
        int[] outputs = new int[0];
        int[] scenarios = new int[0];
        int type;
        int icon;
        boolean app = true;
        boolean needsCode;
        String pin = "";
        int level;
        int flags = 3;
        int[] actuators = new int[0];
        Map<String, String> attrs = new LinkedHashMap<>();
    }

    String serial;
    String label = "";
    /** What the relay answers to a good login: 230, or 248/249/254/244 from status=. */
    int relayStatus = 230;
    final Map<String, String> cloudUsers = new LinkedHashMap<>();

    int type = 2, firmware = 23, hardware = 10, module = 1;
    int maxZones = 16, maxAreas = 8, maxOutputs = 16, maxCodes = 32, maxPrograms = 16,
            maxScenarios = 16, maxRooms = 16, maxActuators = 0, loadLimit = 0;

    final Map<Integer, Item> areas = new TreeMap<>();
    final Map<Integer, Item> zones = new TreeMap<>();
    final Map<Integer, Item> systems = new TreeMap<>();
    final Map<Integer, Item> outputs = new TreeMap<>();
    final Map<Integer, Item> codes = new TreeMap<>();
    final Map<Integer, Item> scenarios = new TreeMap<>();
    final Map<Integer, Item> rooms = new TreeMap<>();
    final Map<Integer, Item> programs = new TreeMap<>();
    final Map<Integer, Item> keys = new TreeMap<>();
    final Map<Integer, Item> remotes = new TreeMap<>();
    final Map<Integer, Item> actuators = new TreeMap<>();
    private Item installer;

    /** Reads every panel of the file, keyed by upper-case serial. */
    static Map<String, PanelProgram> load(File file) throws IOException {
        Map<String, PanelProgram> panels = new LinkedHashMap<>();
        PanelProgram p = null;
        int n = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty())
                continue;
            try {
                String name = "";
                int colon = line.indexOf(':');
                if (colon >= 0) {
                    name = line.substring(colon + 1).trim();
                    line = line.substring(0, colon).trim();
                }
                String[] tok = line.split("\\s+");
                String kw = tok[0].toLowerCase();
                if (kw.equals("panel")) {
                    p = new PanelProgram();
                    p.serial = tok[1].toUpperCase();
                    p.label = name;
                    p.relayStatus = statusCode(attrs(tok, 2).getOrDefault("status", "online"));
                    panels.put(p.serial, p);
                    continue;
                }
                if (p == null)
                    throw new IllegalArgumentException("no panel line before it");
                p.parse(kw, tok, name);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage() + ": " + raw, e);
            }
        }
        for (PanelProgram panel : panels.values())
            panel.check();
        return panels;
    }

    private static int statusCode(String s) {
        switch (s) {
            case "online": return 230;
            case "offline": return 248;
            case "busy": return 249;
            case "maintenance": return 254;
            case "expired": return 244;
            default: throw new IllegalArgumentException("unknown status " + s);
        }
    }

    private static Map<String, String> attrs(String[] tok, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < tok.length; i++) {
            int eq = tok[i].indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("expected key=value, got " + tok[i]);
            m.put(tok[i].substring(0, eq).toLowerCase(), tok[i].substring(eq + 1));
        }
        return m;
    }

    private static int[] list(String s) {
        if (s == null || s.isEmpty())
            return new int[0];
        String[] parts = s.split(",");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            v[i] = Integer.parseInt(parts[i].trim());
        return v;
    }

    static int num(Map<String, String> a, String key, int def) {
        String v = a.get(key);
        return v == null ? def : Integer.decode(v);
    }

    private static boolean yes(String v) {
        return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1");
    }

    private void parse(String kw, String[] tok, String name) {
        switch (kw) {
            case "model": {
                Map<String, String> a = attrs(tok, 1);
                type = num(a, "type", type);
                firmware = num(a, "firmware", firmware);
                hardware = num(a, "hardware", hardware);
                module = num(a, "module", module);
                return;
            }
            case "limits": {
                Map<String, String> a = attrs(tok, 1);
                maxZones = num(a, "zones", maxZones);
                maxAreas = num(a, "areas", maxAreas);
                maxOutputs = num(a, "outputs", maxOutputs);
                maxCodes = num(a, "codes", maxCodes);
                maxPrograms = num(a, "programs", maxPrograms);
                maxScenarios = num(a, "scenarios", maxScenarios);
                maxRooms = num(a, "rooms", maxRooms);
                maxActuators = num(a, "actuators", maxActuators);
                loadLimit = num(a, "loadlimit", loadLimit);
                return;
            }
            case "cloud": {
                Map<String, String> a = attrs(tok, 1);
                cloudUsers.put(a.get("user"), a.get("password"));
                return;
            }
            case "installer": {
                installer = item(attrs(tok, 1), name);
                return;
            }
            default:
                break;
        }
        Map<Integer, Item> target;
        switch (kw) {
            case "area": target = areas; break;
            case "zone": target = zones; break;
            case "system": target = systems; break;
            case "output": target = outputs; break;
            case "code": target = codes; break;
            case "scenario": target = scenarios; break;
            case "room": target = rooms; break;
            case "program": target = programs; break;
            case "key": target = keys; break;
            case "remote": target = remotes; break;
            case "actuator": target = actuators; break;
            default: throw new IllegalArgumentException("unknown keyword " + kw);
        }
        target.put(Integer.parseInt(tok[1]), item(attrs(tok, 2), name));
    }

    private Item item(Map<String, String> a, String name) {
        Item it = new Item();
        it.name = name;
        it.areas = list(a.get("areas"));
        it.zones = list(a.get("zones"));
        it.outputs = list(a.get("outputs"));
        it.scenarios = list(a.get("scenarios"));
        it.type = num(a, "type", 2);
        it.icon = num(a, "icon", 0);
        it.app = !a.containsKey("app") || yes(a.get("app"));
        it.needsCode = a.containsKey("code") && yes(a.get("code"));
        it.pin = a.getOrDefault("pin", "");
        it.level = num(a, "level", 0);
        it.flags = num(a, "flags", 3);
        it.actuators = list(a.get("actuators"));
        it.attrs = a;
        if (a.containsKey("areas") || !a.containsKey("pin"))
            return it;
        it.areas = null; // a code without areas= gets every area
        return it;
    }

    private void check() {
        if (serial.length() != 11)
            throw new IllegalArgumentException("panel " + serial + ": the app wants 11-character serials");
        if (installer == null)
            throw new IllegalArgumentException("panel " + serial + ": no installer line");
        codes.put(maxCodes + 1, installer);
        int digits = installer.pin.length();
        for (Map.Entry<Integer, Item> c : codes.entrySet()) {
            String pin = c.getValue().pin;
            if (!pin.matches("[0-9]+") || pin.length() != digits || (digits != 4 && digits != 6))
                throw new IllegalArgumentException("panel " + serial + " code " + c.getKey()
                        + ": pins must all have 4 or all 6 digits");
            if (c.getValue().areas == null)
                c.getValue().areas = areas.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
    }

    int codeDigits() {
        return installer.pin.length();
    }

    int installerNumber() {
        return maxCodes + 1;
    }

    // ---- frames --------------------------------------------------------------------------

    /** 0x0C: [fw][type][zones BE][areas][outputs][codes][programs][scenarios][rooms][actuators][hw]. */
    byte[] limitsFrame() {
        return Frames.build(0x0C, firmware, type, maxZones >> 8, maxZones, maxAreas, maxOutputs,
                maxCodes, maxPrograms, maxScenarios, maxRooms, maxActuators, hardware);
    }

    /** 0x0C, then the 0x07 sections in order, then the closing [07 00 00 00 01 06]. */
    List<byte[]> programmingFrames() {
        List<byte[]> frames = new ArrayList<>();
        frames.add(limitsFrame());

        List<String> l = new ArrayList<>();
        for (int z = 1; z <= maxZones; z++)
            l.add(name(zones, z));
        for (int copy = 0; copy < (type == 0x30 ? 2 : 1); copy++)
            for (int a = 1; a <= maxAreas; a++)
                l.add(name(areas, a));
        for (int s = 1; s <= 8; s++)
            l.add(name(systems, s));
        section(frames, 1, labels(l));
        section(frames, 2, labels(names(outputs, maxOutputs)));
        if (maxActuators > 0)
            section(frames, 3, labels(names(actuators, maxActuators * 2)));
        section(frames, 4, labels(names(codes, maxCodes)));
        if (!keys.isEmpty())
            section(frames, 5, labels(names(keys, ((TreeMap<Integer, Item>) keys).lastKey())));
        section(frames, 6, labels(names(programs, maxPrograms)));
        section(frames, 7, zoneParams());
        if (!remotes.isEmpty())
            section(frames, 8, labels(names(remotes, ((TreeMap<Integer, Item>) remotes).lastKey())));
        section(frames, 9, labels(names(scenarios, maxScenarios)));
        section(frames, 10, macroCodes());
        section(frames, 12, roomRecords());
        frames.add(Frames.build(0x07, 0, 0, 0, 1, 6));
        return frames;
    }

    /** What the panel reports in its hello: a CRC32 of the programming frames. */
    long checksum() {
        CRC32 crc = new CRC32();
        for (byte[] f : programmingFrames())
            crc.update(f);
        return crc.getValue();
    }

    /** 0x50: [00][checksum BE 4][module type][new = 0]. */
    byte[] helloFrame() {
        long c = checksum();
        return Frames.build(0x50, 0, (int) (c >> 24), (int) (c >> 16), (int) (c >> 8), (int) c, module, 0);
    }

    /** 0x40 for the add-plant check: [max codes][fw][type][zones BE][module type][flag 2]. */
    byte[] panelInfoFrame() {
        return Frames.build(0x40, maxCodes, firmware, type, maxZones >> 8, maxZones, module, 2);
    }

    private static String name(Map<Integer, Item> m, int n) {
        Item it = m.get(n);
        return it == null ? "" : it.name;
    }

    private static List<String> names(Map<Integer, Item> m, int count) {
        List<String> l = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            l.add(name(m, i));
        return l;
    }

    /** 16 ASCII bytes a label, padded with 0xFF (the app turns 0xFF into spaces and trims). */
    private static byte[] labels(List<String> names) {
        byte[] b = new byte[names.size() * LABEL];
        java.util.Arrays.fill(b, (byte) 0xFF);
        for (int i = 0; i < names.size(); i++) {
            String s = names.get(i);
            for (int k = 0; k < Math.min(LABEL, s.length()); k++) {
                char ch = s.charAt(k);
                b[i * LABEL + k] = (byte) (ch >= 0x20 && ch < 0x7F ? ch : '?');
            }
        }
        return b;
    }

    /** Section 7: 6 bytes a hardware zone: software number LE16 and 4 bytes of area bits. */
    private byte[] zoneParams() {
        byte[] b = new byte[maxZones * 6];
        for (Map.Entry<Integer, Item> z : zones.entrySet()) {
            int o = (z.getKey() - 1) * 6;
            if (o < 0 || o >= b.length)
                continue;
            b[o] = (byte) (int) z.getKey();
            b[o + 1] = (byte) (z.getKey() >> 8);
            for (int a : z.getValue().areas)
                b[o + 2 + (a - 1) / 8] |= 1 << ((a - 1) % 8);
        }
        return b;
    }

    /** Section 10: 2 bytes a code, bit s-1 = code may run scenario s. */
    private byte[] macroCodes() {
        byte[] b = new byte[maxCodes * 2];
        for (Map.Entry<Integer, Item> c : codes.entrySet()) {
            int o = (c.getKey() - 1) * 2;
            if (o >= b.length)
                continue;
            for (int s : c.getValue().scenarios)
                b[o + (s - 1) / 8] |= 1 << ((s - 1) % 8);
        }
        return b;
    }

    /** Section 12: 96 bytes a room: icon, map, climate bytes, zones 42, areas 4, outputs 18, actuators 8, name 16. */
    private byte[] roomRecords() {
        int size = LABEL + 80;
        byte[] b = new byte[maxRooms * size];
        for (int r = 0; r < maxRooms; r++)
            java.util.Arrays.fill(b, r * size + 80, r * size + size, (byte) 0xFF);
        for (Map.Entry<Integer, Item> e : rooms.entrySet()) {
            int o = (e.getKey() - 1) * size;
            if (o >= b.length)
                continue;
            Item room = e.getValue();
            b[o] = (byte) room.icon;
            String[] climate = {"clima", "manager", "heat", "cool"};
            for (int c = 0; c < climate.length; c++)
                b[o + 2 + c] = (byte) num(room.attrs, climate[c], 0);
            setBits(b, o + 8, room.zones);
            setBits(b, o + 8 + 42, room.areas);
            setBits(b, o + 8 + 42 + 4, room.outputs);
            setBits(b, o + 8 + 42 + 4 + 18, room.actuators);
            System.arraycopy(labels(List.of(room.name)), 0, b, o + 80, LABEL);
        }
        return b;
    }

    static void setBits(byte[] b, int offset, int[] oneBased) {
        for (int n : oneBased)
            b[offset + (n - 1) / 8] |= 1 << ((n - 1) % 8);
    }

    /** Packets of 192 bytes: [07][section][packet 1..][packets][length][data]. */
    private static void section(List<byte[]> frames, int section, byte[] data) {
        int total = Math.max(1, (data.length + PACKET - 1) / PACKET);
        for (int p = 0; p < total; p++) {
            int from = p * PACKET;
            int len = Math.min(PACKET, data.length - from);
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            d.write(section);
            d.write(p + 1);
            d.write(total);
            d.write(len);
            d.write(data, from, len);
            frames.add(Frames.build(0x07, d.toByteArray()));
        }
    }
}
