/*
 * Stand-in for the video-intercom's SIP side (test side only; the real door station can't be had):
 * a UDP server on 127.0.0.1 that is both the SIP registrar of the door account (the domain of the
 * app's door settings, pref SipAccount "user\2password\2127.0.0.1:port") and the door units
 * "sip:<door>@127.0.0.1:port" of the intercom list (pref ListCit<plant>). It speaks the SIP-like
 * wire format of the app's SIP engine stand-in (org.linphone.core.Core): text messages, one per
 * datagram, answers sent to the address the request came from, the Call-ID naming the call.
 *
 *   REGISTER  401 with a Digest challenge, then 200 when the MD5 digest of the account matches
 *             (403 when not); Expires: 0 clears the binding. The binding is the Contact address.
 *   INVITE    from the app to a door unit: 180 then 200 (the door answers), 404 for another user;
 *             a known Call-ID (re-INVITE, a video refresh) gets 200 and is counted on the call.
 *   INFO      200; the DTMF signal of its body ("Signal=#") is recorded on the call.
 *   BYE, CANCEL, UPDATE, ACK: 200 (none for ACK); BYE and CANCEL end the call, UPDATE is counted.
 * ring(door) places a call from a door unit to the registered app; hangUp ends it (CANCEL while
 * unanswered, BYE once answered). The app's answers move the call's state.
 *
 *   DoorStation d = DoorStation.start(0, "casa", "Porta2024", "door1", "door2");
 *   d.domain();   // "127.0.0.1:<port>"
 *   DoorStation.Call c = d.ring("door1");
 *
 * main: java doorstub.DoorStation [port user password door...]; then type "ring <door>" or
 * "hangup" on standard input.
 */
package doorstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoorStation {

    public enum State { CALLING, RINGING, EARLY, ANSWERED, REFUSED, ENDED }

    /** One call between a door unit and the app. */
    public static final class Call {
        public final String callId;
        public final String door;
        /** true when the app called the door. */
        public final boolean fromApp;
        public volatile State state = State.CALLING;
        /** Final answer of the app to the door's INVITE (e.g. 603 declined, 408 not answered). */
        public volatile int code;
        /** Re-INVITEs and UPDATEs received from the app (video refreshes). */
        public volatile int updates;
        /** DTMF digits received from the app, in order. */
        public final StringBuffer dtmf = new StringBuffer();
        final InetSocketAddress peer;
        final String from, to;
        int cseq = 1;

        Call(String callId, String door, boolean fromApp, InetSocketAddress peer, String from, String to) {
            this.callId = callId;
            this.door = door;
            this.fromApp = fromApp;
            this.peer = peer;
            this.from = from;
            this.to = to;
        }
    }

    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");
    private static final String REALM = "doorstation";

    private final DatagramSocket socket;
    private final String user, password;
    private final List<String> doors;
    private final String nonce = UUID.randomUUID().toString();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final List<Call> order = new CopyOnWriteArrayList<>();
    private volatile InetSocketAddress binding;
    private volatile String bindingUri;

    private DoorStation(int port, String user, String password, String... doors) throws IOException {
        this.user = user;
        this.password = password;
        this.doors = Arrays.asList(doors);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::receiveLoop, "DoorStation-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) for the account user/password and these door units. */
    public static DoorStation start(int port, String user, String password, String... doors) throws IOException {
        return new DoorStation(port, user, password, doors);
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The SIP domain of the account: this station. */
    public String domain() {
        return "127.0.0.1:" + port();
    }

    public boolean registered() {
        return binding != null;
    }

    /** The calls so far, oldest first. */
    public List<Call> calls() {
        return order;
    }

    public void stop() {
        socket.close();
    }

    /** Calls the registered app from a door unit; null when the app is not registered. */
    public Call ring(String door) {
        InetSocketAddress to = binding;
        if (to == null)
            return null;
        Call c = new Call(UUID.randomUUID().toString(), door, false, to, "sip:" + door + "@" + domain(),
                "sip:" + user + "@" + domain());
        calls.put(c.callId, c);
        order.add(c);
        send(to, request("INVITE", bindingUri, c, c.cseq));
        return c;
    }

    /** The door hangs up: CANCEL while the app has not answered, BYE once it has. */
    public void hangUp(Call c) {
        if (c.state == State.ANSWERED) {
            send(c.peer, request("BYE", c.fromApp ? c.to : bindingUri, c, ++c.cseq));
            c.state = State.ENDED;
        } else if (!c.fromApp && (c.state == State.CALLING || c.state == State.RINGING || c.state == State.EARLY)) {
            send(c.peer, request("CANCEL", bindingUri, c, 1));
            c.state = State.ENDED;
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8),
                        (InetSocketAddress) p.getSocketAddress());
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // a malformed message is dropped
            }
        }
    }

    private void handle(String text, InetSocketAddress from) {
        String t = text.replace("\r\n", "\n");
        int blank = t.indexOf("\n\n");
        String body = blank >= 0 ? t.substring(blank + 2) : "";
        String[] lines = (blank >= 0 ? t.substring(0, blank) : t).split("\n");
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                h.putIfAbsent(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        String[] first = lines[0].trim().split(" ", 3);
        Call c = h.get("Call-ID") == null ? null : calls.get(h.get("Call-ID"));
        if (first[0].equals("SIP/2.0")) {
            if (c != null)
                onResponse(c, Integer.parseInt(first[1]), h);
            return;
        }
        switch (first[0]) {
            case "REGISTER":
                register(h, from);
                return;
            case "INVITE":
                if (c != null) {
                    c.updates++;
                    send(from, response(h, 200, "OK"));
                    return;
                }
                String door = user(h.get("To"));
                if (!doors.contains(door)) {
                    send(from, response(h, 404, "Not Found"));
                    return;
                }
                c = new Call(h.get("Call-ID"), door, true, from, uri(h.get("To")), uri(h.get("From")));
                calls.put(c.callId, c);
                order.add(c);
                send(from, response(h, 180, "Ringing"));
                c.state = State.ANSWERED;
                send(from, response(h, 200, "OK"));
                return;
            case "ACK":
                return;
            case "INFO":
            case "BYE":
            case "CANCEL":
            case "UPDATE":
                if (c == null) {
                    send(from, response(h, 481, "Call/Transaction Does Not Exist"));
                    return;
                }
                send(from, response(h, 200, "OK"));
                Matcher m = Pattern.compile("Signal=(\\S)").matcher(body);
                if (first[0].equals("INFO") && m.find())
                    c.dtmf.append(m.group(1));
                if (first[0].equals("UPDATE"))
                    c.updates++;
                if (first[0].equals("BYE") || first[0].equals("CANCEL"))
                    c.state = State.ENDED;
                return;
            default:
                send(from, response(h, 501, "Not Implemented"));
        }
    }

    /** The app's answers to the door's INVITE. */
    private void onResponse(Call c, int code, Map<String, String> h) {
        if (!h.getOrDefault("CSeq", "").toUpperCase().endsWith("INVITE") || c.state == State.ENDED)
            return;
        if (code == 180) {
            c.state = State.RINGING;
        } else if (code == 183) {
            c.state = State.EARLY;
        } else if (code >= 200) {
            c.code = code;
            c.state = code < 300 ? State.ANSWERED : State.REFUSED;
            send(c.peer, request("ACK", bindingUri, c, c.cseq));
        }
    }

    private void register(Map<String, String> h, InetSocketAddress from) {
        String auth = h.get("Authorization");
        if (auth == null) {
            send(from, response(h, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM
                    + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n"));
            return;
        }
        Map<String, String> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = PARAM.matcher(auth);
        while (m.find())
            a.put(m.group(1), m.group(2));
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":"
                + md5("REGISTER:" + a.get("uri")));
        if (!user.equals(a.get("username")) || !nonce.equals(a.get("nonce")) || !expected.equals(a.get("response"))) {
            send(from, response(h, 403, "Forbidden"));
            return;
        }
        if ("0".equals(h.get("Expires"))) {
            binding = null;
        } else {
            bindingUri = uri(h.get("Contact"));
            binding = from;
        }
        send(from, response(h, 200, "OK"));
    }

    private String request(String method, String requestUri, Call c, int cseq) {
        return method + " " + requestUri + " SIP/2.0\r\nFrom: <" + c.from + ">\r\nTo: <" + c.to + ">\r\nCall-ID: "
                + c.callId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:" + c.door + "@" + domain()
                + ">\r\nUser-Agent: DoorStation\r\nContent-Length: 0\r\n\r\n";
    }

    private static String response(Map<String, String> req, int code, String reason, String... extra) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String name : new String[] {"From", "To", "Call-ID", "CSeq"})
            if (req.get(name) != null)
                b.append(name).append(": ").append(req.get(name)).append("\r\n");
        for (String e : extra)
            b.append(e);
        return b.append("User-Agent: DoorStation\r\nContent-Length: 0\r\n\r\n").toString();
    }

    /** "sip:user@host:port" out of a header value "<sip:...>" or "sip:...;tag". */
    private static String uri(String value) {
        String v = value == null ? "" : value.trim();
        if (v.indexOf('<') >= 0)
            return v.substring(v.indexOf('<') + 1, v.indexOf('>'));
        return v.indexOf(';') >= 0 ? v.substring(0, v.indexOf(';')) : v;
    }

    private static String user(String value) {
        String u = uri(value);
        return u.indexOf('@') > 0 ? u.substring(u.indexOf(':') + 1, u.indexOf('@')) : "";
    }

    private void send(InetSocketAddress to, String text) {
        byte[] d = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(d, d.length, to));
        } catch (IOException e) {
            // the app's port is gone
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5060;
        String[] doors = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[] {"door1"};
        DoorStation d = start(port, args.length > 1 ? args[1] : "casa", args.length > 2 ? args[2] : "Porta2024", doors);
        System.out.println("DoorStation on " + d.domain() + ", doors " + Arrays.toString(doors)
                + "; commands: ring <door>, hangup");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Call last = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("ring "))
                System.out.println((last = d.ring(line.substring(5).trim())) == null ? "app not registered" : "ringing");
            else if (line.equals("hangup") && last != null)
                d.hangUp(last);
            for (Call c : d.calls())
                System.out.println(c.door + (c.fromApp ? " <- app " : " -> app ") + c.state + " " + c.code + " dtmf " + c.dtmf);
        }
    }
}
