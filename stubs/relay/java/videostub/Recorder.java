/*
 * Stand-in for the video recorder of camera modes 1/2 (test side only; the device can't be had).
 * Speaks the wire format of quarara.app.combipad.RecordiaOption2 (see its header): HTTPS on
 * 127.0.0.1 (POST /cams/cams.php?action=..., body usr=B64&pwd=B64[&name=B64...], line replies,
 * "accesserror" for wrong credentials; GET /video/... serves the small clip files it made at
 * start) and the UDP device protocol on 127.0.0.1:25010. Its state starts from its own small data
 * below and changes with each command: settings set are returned by the next read, PTZ moves and
 * unlocks are recorded.
 *
 *   Recorder r = Recorder.start(0, 8);   // free HTTPS port, 8 camera slots; r.port()
 *   r.stop();
 *
 * main starts HTTPS on 8443 (8 slots) and UDP on 25010 and runs until killed.
 */
package videostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Recorder {
    public static final int UDP_PORT = 25010;
    static final char S = 2;
    static final String MAC = "00:1A:2B:3C:4D:5E";
    static final String ZONES_NONE = String.join(",", Collections.nCopies(42, "0"));

    public volatile String user = "admin", password = "Video2024";
    /** Camera slots as getcamip gives them (fields of RecordiaOption2's header, joined by \u0002). */
    public final List<String> camip = Collections.synchronizedList(new ArrayList<>());
    /** Preset names per slot (1-based), joined by '@'. */
    public final Map<Integer, String> presets = new HashMap<>();
    /** Door names and unlock flags, doors 1..4; an unused door has an empty name. */
    public final String[] doors = { "Cancello" + S + "1", "Portone" + S + "0", S + "0", S + "0" };
    public volatile int doorMask = 255;
    /** "move N dir", "preset N P", "home N", "unlock N", "restart fast|full", "reset": every command that moves or acts. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> vall = new ArrayList<>(), vmess = new ArrayList<>();
    /** Net settings: ip, netmask, gateway, dns1, dns2, http, https, mac, rtsp, name, ipc, portc, language, portapp, porttcp. */
    public final String[] net;
    public volatile String fuse = "13", timeFlags = "1";
    public final String[] email = { "0", "smtp.example.org", "25", "nvr", "", "nvr@example.org" };
    public final List<String> emailBit = Collections.synchronizedList(new ArrayList<>());
    public final String[] ddns = { "", "", "", "0" };

    private final HttpsServer https;
    private final DatagramSocket udp;
    private final Thread udpThread;
    private final File dir;
    private final int slots;
    private final long t0 = System.currentTimeMillis() / 1000 * 1000;

    private Recorder(int port, int slots) throws Exception {
        this.slots = slots;
        dir = Files.createTempDirectory("videostub").toFile();
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        String[][] cams = { { "Ingresso", "1", "Cancello@Vialetto" }, { "Garage", "0", "" }, { "Giardino", "0", "" } };
        for (int i = 1; i <= slots; i++) {
            boolean on = i <= cams.length;
            String[] c = on ? cams[i - 1] : new String[] { "", "0", "" };
            camip.add(String.join(String.valueOf(S), on ? "96" : "0", on ? "" + i : "", on ? "192.168.1." + (20 + i) : "0.0.0.0",
                    "80", "554", "80", c[0], c[1], on ? "1" : "0", "0", on ? "admin" : "", on ? "cam" + i : "", "", "255,255,255,255",
                    "10", "5", ZONES_NONE) + (slots > 8 ? S + "" : ""));
            presets.put(i, c[2]);
        }
        // alarm clips: start%end%event%type-description%camera%path%id, 10 s each
        String[][] ev = { { "1", "Motion", "Ingresso" }, { "4", "Zone alarm", "Garage" }, { "2", "Arming", "Ingresso" } };
        for (int i = 0; i < ev.length; i++) {
            long s = t0 - (i + 1) * 3600_000L;
            String p = clip("video/vall/" + (i + 1) + ".mp4");
            vall.add(f.format(new Date(s)) + "%" + f.format(new Date(s + 10_000)) + "%" + f.format(new Date(s + 4_000)) + "%"
                    + ev[i][0] + "-" + ev[i][1] + "%" + ev[i][2] + "%" + p + "%" + (i + 1));
        }
        for (int i = 0; i < 2; i++) {
            long s = t0 - (i + 1) * 7200_000L;
            vmess.add(f.format(new Date(s)) + "%" + f.format(new Date(s + 10_000)) + "%" + f.format(new Date(s)) + "%1-Message%Citofono: "
                    + doors[i].split(String.valueOf(S))[0] + "%/" + clip("video/vmess/" + (i + 1) + ".mp4"));
        }
        for (int i = 1; i <= 10; i++)
            emailBit.add(String.join(String.valueOf(S), "0", "0", "0", "4294967295", ""));
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 20);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(dir)));
        https.createContext("/", this::http);
        https.start();
        net = new String[] { "127.0.0.1", "255.255.255.0", "192.168.1.1", "8.8.8.8", "8.8.4.4", "80", "" + port(), MAC, "554",
                "NVR Casa", "", "0", "0", "8000", "9000" };
        udpThread = new Thread(this::udpLoop, "Recorder-udp");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    public static Recorder start(int httpsPort, int slots) throws Exception {
        return new Recorder(httpsPort, slots);
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** Stops both servers; the UDP port is free when it returns (a blocked receive releases it on leaving). */
    public void stop() {
        https.stop(0);
        udp.close();
        try {
            udpThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] a) throws Exception {
        Recorder r = start(8443, 8);
        System.out.println("recorder: https://127.0.0.1:" + r.port() + " udp " + UDP_PORT + ", user " + r.user + " / " + r.password);
    }

    /** A small MP4 (ftyp + moov/mvhd, 10 s at timescale 1000) under dir; returns its path. */
    private String clip(String path) throws IOException {
        byte[] ftyp = box("ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1));
        byte[] mvhd = new byte[100];
        mvhd[15] = (byte) 0xE8; mvhd[14] = 3;                  // timescale 1000
        mvhd[18] = 0x27; mvhd[19] = 0x10;                       // duration 10000
        mvhd[21] = 1; mvhd[24] = 1; mvhd[99] = 2;               // rate 1.0, volume 1.0, next track 2
        File out = new File(dir, path);
        out.getParentFile().mkdirs();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ftyp);
        b.write(box("moov", box("mvhd", mvhd)));
        Files.write(out.toPath(), b.toByteArray());
        return path;
    }

    private static byte[] box(String type, byte[] body) {
        byte[] b = new byte[8 + body.length];
        int n = b.length;
        b[0] = (byte) (n >> 24); b[1] = (byte) (n >> 16); b[2] = (byte) (n >> 8); b[3] = (byte) n;
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, b, 4, 4);
        System.arraycopy(body, 0, b, 8, body.length);
        return b;
    }

    /** TLS with a self-signed key made by the JDK's keytool at start. */
    private static SSLContext tls(File dir) throws Exception {
        File ks = new File(dir, "nvr.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "nvr",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "videostub", "-keypass", "videostub").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            k.load(in, "videostub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "videostub".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ------------------------------------------------ HTTPS ----------------------------------------

    private void http(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("GET") && path.startsWith("/video/")) {
                File f = new File(dir, path.substring(1));
                if (f.isFile() && !path.contains(".."))
                    send(x, 200, Files.readAllBytes(f.toPath()));
                else
                    send(x, 404, new byte[0]);
                return;
            }
            if (!path.equals("/cams/cams.php")) {
                send(x, 404, new byte[0]);
                return;
            }
            Map<String, String> q = new HashMap<>();
            for (String kv : x.getRequestURI().getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            Map<String, String> body = new HashMap<>();
            for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    body.put(kv.substring(0, i), new String(Base64.getMimeDecoder().decode(kv.substring(i + 1).trim()), StandardCharsets.UTF_8));
            }
            String reply;
            if (!user.equals(body.get("usr")) || !password.equals(body.get("pwd")))
                reply = "accesserror";
            else
                reply = action(q, body);
            send(x, 200, (reply + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        x.close();
    }

    private static String lines(List<String> l) {
        return String.join("\n", l);
    }

    private synchronized String action(Map<String, String> q, Map<String, String> b) {
        String a = q.get("action");
        int id = q.containsKey("id") ? Integer.parseInt(q.get("id")) : 0;
        switch (a) {
        case "list": {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < camip.size(); i++) {
                String[] f = camip.get(i).split(String.valueOf(S), -1);
                if (f[0].equals("96"))
                    l.add(f[6] + ";" + f[7] + ";" + presets.getOrDefault(i + 1, ""));
            }
            return lines(l);
        }
        case "live":
            return "rtsp://127.0.0.1:554/live/" + id;
        case "doors":
            doorMask = Integer.parseInt(q.get("mask"));
            return lines(Arrays.asList(doors));
        case "doorlive":
            return "rtsp://127.0.0.1:554/door/" + id;
        case "doorunlock":
            if (id < 1 || id > 4 || !doors[id - 1].endsWith(S + "1"))
                return "error";
            actions.add("unlock " + id);
            return "ok";
        case "vall":
            return lines(vall);
        case "rec": {
            long from = Long.parseLong(q.get("from")), to = Long.parseLong(q.get("to"));
            return lines(recordings(id, from, to));
        }
        case "vmess": {
            int mask = Integer.parseInt(q.get("mask"));
            List<String> l = new ArrayList<>();
            for (String m : vmess)
                for (int d = 0; d < 4; d++)
                    if ((mask & (1 << d)) != 0 && !doors[d].split(String.valueOf(S))[0].isEmpty() && m.contains("%Citofono: " + doors[d].split(String.valueOf(S))[0] + "%"))
                        l.add(m);
            return lines(l);
        }
        case "gettime":
            return fuse + "\n" + timeFlags;
        case "settime":
            fuse = q.get("fuse");
            timeFlags = "" + (Integer.parseInt(q.get("en")) | Integer.parseInt(q.get("solar")) << 1);
            return "ok";
        case "getemail":
            return "ok\n" + String.join("\n", email);
        case "setemail":
            email[0] = q.get("secure");
            email[1] = b.get("server");
            email[2] = b.get("port");
            email[3] = b.get("user");
            email[4] = b.get("password");
            email[5] = b.get("sender");
            return "ok";
        case "getemailbit":
            return lines(emailBit);
        case "setemailbit":
            return replace(emailBit, b.get("data"), 10);
        case "getddns":
            return "ok\n" + String.join("\n", ddns);
        case "setddns":
            ddns[0] = b.get("user");
            ddns[1] = b.get("password");
            ddns[2] = b.get("host");
            ddns[3] = q.get("type");
            return "ok";
        case "getcamip":
            return lines(camip);
        case "setcamip":
            return replace(camip, b.get("data"), slots);
        case "restart":
            actions.add("restart " + (q.get("fast").equals("1") ? "fast" : "full"));
            return "ok";
        case "reset":
            actions.add("reset");
            return "ok";
        case "move":
            actions.add("move " + id + " " + q.get("dir"));
            return "ok";
        case "preset":
            actions.add(q.get("param").equals("goto1") ? "home " + id : "preset " + id + " " + q.get("param2"));
            return "ok";
        default:
            return "error";
        }
    }

    private static String replace(List<String> list, String data, int n) {
        String[] l = data == null ? new String[0] : data.split("\n", -1);
        if (l.length != n)
            return "error";
        list.clear();
        list.addAll(Arrays.asList(l));
        return "ok";
    }

    /** One 10-second file per hour of camera cam between the epoch seconds from and to. */
    private List<String> recordings(int cam, long from, long to) {
        List<String> l = new ArrayList<>();
        String[] f = cam >= 1 && cam <= camip.size() ? camip.get(cam - 1).split(String.valueOf(S), -1) : null;
        if (f == null || !f[0].equals("96"))
            return l;
        SimpleDateFormat d = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        for (long h = t0 / 3600_000L * 3600L - 47 * 3600L; h <= t0 / 1000; h += 3600) {
            if (h < from || h > to)
                continue;
            try {
                String p = clip("video/rec/" + cam + "_" + h + ".mp4");
                l.add(d.format(new Date(h * 1000)) + "%" + d.format(new Date(h * 1000 + 10_000)) + "%" + d.format(new Date(h * 1000))
                        + "%0-" + f[6] + "%" + f[6] + "%" + p);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return l;
    }

    // ------------------------------------------------ UDP ------------------------------------------

    private void udpLoop() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String[] f = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\n", -1);
                String r = udpAnswer(f, in.getAddress().getHostAddress());
                if (r != null) {
                    byte[] out = r.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private synchronized String udpAnswer(String[] f, String asked) {
        if (f[0].equals("HELLO"))
            return String.join("\n", MAC, net[9], asked, net[6], net[0]);
        if (f.length < 4 || !f[1].equalsIgnoreCase(MAC))
            return null;
        boolean ok = f[2].equals(user) && f[3].equals(password);
        switch (f[0]) {
        case "GETIP":
            return ok ? "ok\n" + String.join("\n", net) : "accesserror";
        case "SETIP":
            if (!ok)
                return "3";
            if (f.length != 18)
                return "1";
            // fields 4..17: ip, netmask, gateway, dns1, dns2, http, https, rtsp, name, ipc, portc, language, portapp, porttcp
            int[] to = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14 };
            for (int i = 0; i < to.length; i++)
                net[to[i]] = f[4 + i];
            return "2";
        case "SETSEC":
            if (!ok)
                return "3";
            if (f.length != 6 || f[4].isEmpty() || f[5].isEmpty())
                return "1";
            user = f[4];
            password = f[5];
            return "2";
        default:
            return null;
        }
    }
}
