package org.linphone.core;

import org.linphone.core.tools.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 *
 * The core really signals calls, SIP-like, in UDP datagrams on 127.0.0.1 only (no SDP, no RTP, no
 * media). start() binds the UDP port of the transports; one thread receives datagrams, another
 * sends them, and iterate() handles what arrived, runs the timeouts and calls the listeners, all on
 * the thread that calls iterate().
 *
 * A message is UTF-8 text, lines ending in CRLF (a bare LF is accepted), a blank line, then the
 * body:
 *   METHOD <request-uri> SIP/2.0        or   SIP/2.0 <code> <reason>
 *   From: <uri>                              (a response copies From, To, Call-ID and CSeq
 *   To: <uri>                                 from the request it answers)
 *   Call-ID: <id>
 *   CSeq: <number> <METHOD>
 *   Contact: <sip:user@127.0.0.1:<local port>>
 *   User-Agent: <set by setUserAgent>
 *   Content-Length: <bytes of body>
 * plus Expires/Authorization on REGISTER and Content-Type on INFO. There are no Via headers, tags
 * or retransmissions: answers go to the address the request came from, the Call-ID names the call
 * and the registration, and From of an incoming INVITE is the caller's address.
 * Requests handled from the peer: INVITE (new Call-ID: a new incoming call; known one: re-INVITE,
 * 200 OK), ACK (ignored), BYE, CANCEL, INFO, UPDATE (200 OK; 481 for an unknown Call-ID); others
 * get 501.
 */
public class Core {
    static final long TIMEOUT_MS = 32000;

    private final Object systemContext;
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final Queue<Msg> received = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> events = new ArrayDeque<>();
    private final List<Call> ending = new ArrayList<>();
    private final List<Call> toRelease = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private Transports transports = new Transports();
    private DatagramSocket socket;
    private ExecutorService sender;
    private String userAgent = "LinphoneSDK";
    int incTimeout = 30;

    // Media and device settings: nothing is played or captured, so they are only stored.
    private Object nativeVideoWindowId;
    private boolean videoCaptureEnabled;
    private String userCertificatesPath;
    private VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private boolean echoCancellationEnabled;
    private boolean adaptiveRateControlEnabled;
    private int downloadBandwidth;
    private PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 48000), new PayloadType("speex", 16000), new PayloadType("speex", 8000),
            new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000), new PayloadType("GSM", 8000),
            new PayloadType("G722", 8000)
    };
    private String ring;
    private String ringback;
    private String playFile;

    Core(Object systemContext) {
        this.systemContext = systemContext;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /** Binds 127.0.0.1 on the UDP port of the transports (an ephemeral one unless it is positive). */
    public void start() {
        if (socket != null) {
            return;
        }
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    Math.max(transports.udpPort, 0)));
            sender = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "sip-send");
                t.setDaemon(true);
                return t;
            });
            Thread receiver = new Thread(() -> receive(s), "sip-receive");
            receiver.setDaemon(true);
            receiver.start();
            socket = s;
            Log.i("SIP listening on udp 127.0.0.1:" + s.getLocalPort());
        } catch (IOException e) {
            Log.e("SIP can't bind:", e);
        }
    }

    /** Ends the calls still up, then closes the socket once what is queued has been sent. */
    public void stop() {
        for (Call call : calls) {
            call.terminate();
        }
        if (socket != null) {
            sender.execute(socket::close);
            sender.shutdown();
            socket = null;
        }
    }

    boolean isStarted() {
        return socket != null;
    }

    public void iterate() {
        for (Call call : toRelease) {
            setState(call, Call.State.Released, "Call released");
        }
        toRelease.clear();
        Msg m;
        while ((m = received.poll()) != null) {
            handle(m);
        }
        long now = System.currentTimeMillis();
        for (ProxyConfig config : proxyConfigs) {
            config.checkTimeout(now);
        }
        for (Call call : calls) {
            call.checkTimeout(now);
        }
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
        toRelease.addAll(ending);
        ending.clear();
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    public void addProxyConfig(ProxyConfig config) {
        if (!proxyConfigs.contains(config)) {
            proxyConfigs.add(config);
        }
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void refreshRegisters() {
        for (ProxyConfig config : proxyConfigs) {
            config.refresh();
        }
    }

    public Transports getTransports() {
        Transports copy = new Transports();
        copy.setUdpPort(transports.udpPort);
        copy.setTcpPort(transports.tcpPort);
        copy.setTlsPort(transports.tlsPort);
        return copy;
    }

    /** Taken into account by the next start(). */
    public void setTransports(Transports transports) {
        this.transports = transports;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /** The first call whose remote address is the given URI (case ignored), or null. */
    public Call findCallFromUri(String uri) {
        for (Call call : calls) {
            if (call.getRemoteAddress().asStringUriOnly().equalsIgnoreCase(uri)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Calls a sip: URI: the INVITE goes to the URI's host and port (5060 when none), which must be
     * on loopback, with From set to the default proxy config's identity.
     */
    public Call invite(String url) {
        Address to = Address.parse(url, false);
        if (to == null) {
            return null;
        }
        String from = defaultProxyConfig != null && defaultProxyConfig.identity != null
                ? defaultProxyConfig.identity.uri : "sip:anonymous@127.0.0.1";
        InetSocketAddress peer = loopbackTarget(to);
        Call call = new Call(this, UUID.randomUUID().toString(), to, peer, from, null);
        calls.add(call);
        setState(call, Call.State.OutgoingInit, "Starting outgoing call");
        if (peer == null || socket == null) {
            setState(call, Call.State.Error, "Not reachable on loopback");
        } else {
            call.start();
        }
        return call;
    }

    /** Parameters for an update of the call, starting from its current ones. */
    public CallParams createCallParams(Call call) {
        return new CallParams(call != null && call.getParams().videoEnabled);
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void setNativeVideoWindowId(Object windowId) {
        nativeVideoWindowId = windowId;
    }

    public void enableVideoCapture(boolean enable) {
        videoCaptureEnabled = enable;
    }

    public void setUserCertificatesPath(String path) {
        userCertificatesPath = path;
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return videoActivationPolicy;
    }

    public void setVideoActivationPolicy(VideoActivationPolicy policy) {
        videoActivationPolicy = policy;
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellationEnabled = enable;
    }

    public void enableAdaptiveRateControl(boolean enable) {
        adaptiveRateControlEnabled = enable;
    }

    public void setDownloadBandwidth(int bandwidth) {
        downloadBandwidth = bandwidth;
    }

    /** Seconds after which an unanswered incoming call is ended with 408. */
    public void setIncTimeout(int seconds) {
        incTimeout = seconds;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        audioPayloadTypes = payloadTypes.clone();
    }

    public void setRing(String path) {
        ring = path;
    }

    public void setRingback(String path) {
        ringback = path;
    }

    public void setPlayFile(String path) {
        playFile = path;
    }

    // ---- signalling ----

    void setState(Call call, Call.State state, String message) {
        call.state = state;
        if (state == Call.State.End || state == Call.State.Error) {
            calls.remove(call);
            ending.add(call);
        }
        events.add(() -> {
            for (CoreListenerStub listener : listeners) {
                listener.onCallStateChanged(this, call, state, message);
            }
        });
    }

    void setRegistrationState(ProxyConfig config, RegistrationState state, String message) {
        config.state = state;
        events.add(() -> {
            for (CoreListenerStub listener : listeners) {
                listener.onRegistrationStateChanged(this, config, state, message);
            }
        });
    }

    /** The auth info for the identity's user name, else the first one, else null. */
    AuthInfo authInfoFor(Address identity) {
        for (AuthInfo info : authInfos) {
            if (identity != null && info.username != null && info.username.equals(identity.username)) {
                return info;
            }
        }
        return authInfos.isEmpty() ? null : authInfos.get(0);
    }

    /**
     * Host and port (5060 when none) of a sip: address, or null unless the host is "localhost" or a
     * literal loopback IPv4 address: names are not looked up and nothing leaves the machine.
     */
    InetSocketAddress loopbackTarget(Address address) {
        if (address == null) {
            return null;
        }
        try {
            InetAddress host;
            if (address.host.equalsIgnoreCase("localhost")) {
                host = InetAddress.getByName("127.0.0.1");
            } else if (address.host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                host = InetAddress.getByName(address.host);
            } else {
                return null;
            }
            return host.isLoopbackAddress() ? new InetSocketAddress(host, address.port > 0 ? address.port : 5060) : null;
        } catch (IOException e) {
            return null;
        }
    }

    String request(String method, String requestUri, String from, String to, String callId, int cseq,
            String extraHeaders, String body) {
        Address local = Address.parse(from, false);
        String user = local != null && local.username != null ? local.username + "@" : "";
        String content = body == null ? "" : body;
        return method + " " + requestUri + " SIP/2.0\r\n"
                + "From: <" + from + ">\r\n"
                + "To: <" + to + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + user + "127.0.0.1:" + (socket != null ? socket.getLocalPort() : 0) + ">\r\n"
                + "User-Agent: " + userAgent + "\r\n"
                + (extraHeaders == null ? "" : extraHeaders)
                + "Content-Length: " + content.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n"
                + content;
    }

    String response(Msg request, int code, String reason) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String name : new String[] {"From", "To", "Call-ID", "CSeq"}) {
            if (request.header(name) != null) {
                b.append(name).append(": ").append(request.header(name)).append("\r\n");
            }
        }
        return b.append("User-Agent: ").append(userAgent).append("\r\nContent-Length: 0\r\n\r\n").toString();
    }

    void send(InetSocketAddress to, String text) {
        DatagramSocket s = socket;
        if (s == null || to == null) {
            return;
        }
        Log.i("SIP >> " + to + " " + text.substring(0, text.indexOf('\r')));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        sender.execute(() -> {
            try {
                s.send(new DatagramPacket(data, data.length, to));
            } catch (IOException e) {
                Log.e("SIP send failed:", e);
            }
        });
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            Msg m = Msg.parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                    (InetSocketAddress) packet.getSocketAddress());
            if (m != null) {
                received.add(m);
            }
        }
    }

    private Call findCall(String callId) {
        for (Call call : calls) {
            if (call.callId.equals(callId)) {
                return call;
            }
        }
        return null;
    }

    private void handle(Msg m) {
        Log.i("SIP << " + m.source + " " + m.firstLine);
        String callId = m.header("Call-ID");
        if (callId == null) {
            return;
        }
        if (m.method == null) {
            if (m.cseqMethod().equals("REGISTER")) {
                for (ProxyConfig config : proxyConfigs) {
                    if (config.callId.equals(callId)) {
                        config.onResponse(m);
                    }
                }
            } else if (findCall(callId) != null) {
                findCall(callId).onResponse(m);
            }
            return;
        }
        Call call = findCall(callId);
        switch (m.method) {
            case "INVITE":
                if (call == null) {
                    Address caller = Address.parse(m.header("From"), true);
                    if (caller == null) {
                        send(m.source, response(m, 400, "Bad Request"));
                        return;
                    }
                    Address callee = Address.parse(m.header("To"), true);
                    call = new Call(this, callId, caller, m.source,
                            callee != null ? callee.uri : "sip:anonymous@127.0.0.1", m);
                    calls.add(call);
                    send(m.source, response(m, 180, "Ringing"));
                    setState(call, Call.State.IncomingReceived, "Incoming call");
                } else if (call.state != Call.State.IncomingReceived && call.state != Call.State.IncomingEarlyMedia) {
                    send(m.source, response(m, 200, "OK"));
                }
                return;
            case "ACK":
                return;
            case "BYE":
            case "CANCEL":
            case "INFO":
            case "UPDATE":
                if (call == null) {
                    send(m.source, response(m, 481, "Call/Transaction Does Not Exist"));
                    return;
                }
                send(m.source, response(m, 200, "OK"));
                if (m.method.equals("BYE")) {
                    setState(call, Call.State.End, "Call terminated");
                } else if (m.method.equals("CANCEL") && (call.state == Call.State.IncomingReceived
                        || call.state == Call.State.IncomingEarlyMedia)) {
                    setState(call, Call.State.End, "Call cancelled");
                }
                return;
            default:
                send(m.source, response(m, 501, "Not Implemented"));
        }
    }

    /** A received message: method is null for a response, code is 0 for a request. */
    static final class Msg {
        final String firstLine;
        final String method;
        final int code;
        final String reason;
        final InetSocketAddress source;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        private Msg(String firstLine, String method, int code, String reason, InetSocketAddress source) {
            this.firstLine = firstLine;
            this.method = method;
            this.code = code;
            this.reason = reason;
            this.source = source;
        }

        /** Reads the start line and headers; the body (a DTMF signal at most) is not needed. */
        static Msg parse(String text, InetSocketAddress source) {
            String t = text.replace("\r\n", "\n");
            int blank = t.indexOf("\n\n");
            String[] lines = (blank >= 0 ? t.substring(0, blank) : t).split("\n");
            String[] first = lines[0].trim().split(" ", 3);
            if (first.length < 2) {
                return null;
            }
            Msg m;
            if (first[0].equals("SIP/2.0")) {
                try {
                    m = new Msg(lines[0].trim(), null, Integer.parseInt(first[1]), first.length > 2 ? first[2] : "", source);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                m = new Msg(lines[0].trim(), first[0].toUpperCase(), 0, null, source);
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && !m.headers.containsKey(lines[i].substring(0, colon).trim())) {
                    m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
            }
            return m;
        }

        String header(String name) {
            return headers.get(name);
        }

        String cseqMethod() {
            String cseq = header("CSeq");
            return cseq == null || cseq.indexOf(' ') < 0 ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim().toUpperCase();
        }

        int cseqNumber() {
            String cseq = header("CSeq");
            try {
                return Integer.parseInt(cseq.trim().split(" ")[0]);
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
