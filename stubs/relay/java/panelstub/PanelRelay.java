/*
 * Stand-in for the cloud relay and the alarm panels behind it (test side only; the real relay
 * can't be had). A TCP server on 127.0.0.1 that logs the app in (NetworkManager's handshake) and
 * speaks for the panels of a data file (default stubs/relay/panel.txt, or the system property
 * panelstub.data), whose state it keeps in memory (PanelState). The cloud plan it reports is the
 * free one.
 *
 *   PanelRelay r = PanelRelay.start(2970);   // or start(0) for a free port, then r.getPort()
 *   PanelState p = r.panel("AB12345678C");
 *   r.stop();
 *
 * main starts 2970 and 2901 (sharing the panels) and runs until killed.
 */
package panelstub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PanelRelay {

    public static final int PORT = 2970;
    /** Port the app picks for serials whose characters 2-3 read 579 in base 36. */
    public static final int PORT_2901 = 2901;

    private final ServerSocket server;
    private final Map<String, PanelState> panels;
    private final AtomicInteger subPorts;
    private final List<RelaySession> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean verbose = Boolean.getBoolean("panelstub.verbose");
    private final Thread acceptor;

    private PanelRelay(int port, Map<String, PanelState> panels, AtomicInteger subPorts) throws IOException {
        this.panels = panels;
        this.subPorts = subPorts;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "PanelRelay-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a relay on 127.0.0.1:port (0 = any free port) with the default data file. */
    public static PanelRelay start(int port) throws IOException {
        return start(port, defaultData());
    }

    public static PanelRelay start(int port, File data) throws IOException {
        return new PanelRelay(port, load(data), new AtomicInteger());
    }

    /** The default data file: system property panelstub.data, else stubs/relay/panel.txt. */
    public static File defaultData() {
        return new File(System.getProperty("panelstub.data", "stubs/relay/panel.txt"));
    }

    private static Map<String, PanelState> load(File data) throws IOException {
        Map<String, PanelState> m = new LinkedHashMap<>();
        for (Map.Entry<String, PanelProgram> e : PanelProgram.load(data).entrySet())
            m.put(e.getKey(), new PanelState(e.getValue()));
        return m;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The live state of a panel of the data file, or null. */
    public PanelState panel(String serial) {
        return panels.get(serial.trim().toUpperCase());
    }

    /** Closes the server and every open link; the port is free when it returns (a blocked accept releases it on leaving). */
    public void stop() {
        try {
            server.close();
            acceptor.join(5000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (RelaySession s : sessions)
            s.close();
    }

    public static void main(String[] args) throws Exception {
        File data = args.length > 0 ? new File(args[0]) : defaultData();
        Map<String, PanelState> panels = load(data);
        AtomicInteger subPorts = new AtomicInteger();
        PanelRelay a = new PanelRelay(PORT, panels, subPorts);
        PanelRelay b = new PanelRelay(PORT_2901, panels, subPorts);
        a.verbose = b.verbose = true;
        System.out.println("PanelRelay on 127.0.0.1:" + PORT + " and :" + PORT_2901 + ", panels " + panels.keySet());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                RelaySession session = new RelaySession(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "PanelRelay-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void ended(RelaySession s) {
        sessions.remove(s);
    }

    int newSubPort() {
        return subPorts.incrementAndGet();
    }

    void log(String text) {
        if (verbose)
            System.out.println(System.currentTimeMillis() % 100000 + " PanelRelay:" + getPort() + " " + text);
    }
}
