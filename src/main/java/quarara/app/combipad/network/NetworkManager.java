package quarara.app.combipad.network;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBAccessoryManagerMessage.MessageType;
import quarara.app.combipad.USBCombiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Link to one plant's panel through the cloud relay: a TCP connection to the plant's ddns host
 * and port_centrale (table imp_tecn), then the panel's own frames both ways.
 *
 * Login, in the panel's frame format [len][cmd][data...][xor]:
 * <pre>
 * app   -> relay  [len][80][flags][subH][subL][n][serial][n][user][n][password][n][fbtoken][xor]
 *                 flags bit 0 = verification of a new plant (isAdd); sub = sub-port the relay
 *                 gave this app last time (0 = none, or the plant settings changed); each n is
 *                 the length of the string after it; the token is left out (n = 0) when the
 *                 frame would pass 255 bytes.
 * relay -> app    [08][80][status][plan][reason][subH][subL][xor]
 *                 status 230 ok, 244 plan/SIM expired, 246 app not allowed on this panel,
 *                 248 panel not on the cloud, 249 busy, 251 not allowed (reason 0 wrong user or
 *                 password, 1 too many users, 2 too many plants for the plan), 254 maintenance;
 *                 plan = imp_tecn.is_premium_cloud (0 = free); sub = this app's sub-port.
 * </pre>
 * The relay ends the link after any status but 230. After 230 it passes the panel's frames; the
 * panel's answer to get_premium_state (0x83) carries the plan in its byte 1 too. The app leaves
 * with APP_DISCONNECT [04][8F][E6][xor].
 */
public class NetworkManager extends DatiManager {

    private static final int APP_CONNECT = 0x80;
    private static final int APP_DISCONNECT = 0x8F;
    private static final int CONNECT_TIMEOUT = 10000;

    public int id_impianto;
    /** The relay reports the panel online. */
    public volatile boolean connectedCent = false;
    /** 1 = plant settings changed: the next login asks the relay for a new sub-port. */
    public int handleChange = 0;
    /** Verification of a plant being added: the relay answers with the panel data (0x40). */
    public boolean isAdd = false;
    public volatile boolean bRichProgr = false;

    private final int what;
    private Handler handler;
    private Context ctx;
    private volatile boolean enabled = false;
    private Link link = null;

    /** Bytes of whole frames received, drained by available()/read(). */
    private byte[] rx = new byte[1024];
    private int rxLen = 0;

    public NetworkManager(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    /**
     * Starts the link unless one is running, or still logging in, or up with the panel online.
     * Called again every few seconds while the panel is not reachable.
     */
    public void enable(Handler h, Context c) {
        Link l;
        boolean first;
        synchronized (this) {
            if (h != null)
                handler = h;
            if (c != null)
                ctx = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            if (link != null && link.isAlive() && (!link.loggedIn || connectedCent))
                return;
            if (link != null)
                link.close();
            first = !enabled;
            enabled = true;
            connectedCent = false;
            rxLen = 0;
            l = link = new Link();
        }
        if (first)
            post(l, MessageType.TRYCONNECTION, null);
        l.start();
    }

    /**
     * Ends the link without waiting: the goodbye and the close run on their own thread.
     */
    @Override
    public void disable(Context c) {
        Link l;
        synchronized (this) {
            enabled = false;
            l = link;
            link = null;
            rxLen = 0;
        }
        connectedCent = false;
        if (l != null)
            l.close();
    }

    @Override
    public boolean isConnected() {
        Link l = link;
        return l != null && l.connected;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public synchronized int available() {
        return rxLen;
    }

    public synchronized int read(byte[] buffer) {
        int n = Math.min(buffer.length, rxLen);
        System.arraycopy(rx, 0, buffer, 0, n);
        System.arraycopy(rx, n, rx, 0, rxLen - n);
        rxLen -= n;
        return n;
    }

    @Override
    public void write(byte[] data) {
        Link l = link;
        if (l != null && data != null)
            l.send(data);
    }

    /**
     * Stores the sub-port the relay gave this app (column id_token); 0 clears it.
     */
    public void saveSubPort(int subPort) {
        try {
            MyDatabase db = new MyDatabase(context());
            db.open();
            db.updateImpCentraleSubPort(id_impianto, subPort == 0 ? "" : Integer.toString(subPort));
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug log: always to logcat, and to files/NetLog/&lt;id&gt;_net.txt when RimaniAttivo.isDebug.
     */
    public static void appendLog(int id, String text) {
        Log.v("CombiPad", text);
        if (!RimaniAttivo.isDebug)
            return;
        try {
            File dir = new File(CombiTablet.getAppContext().getFilesDir(), "NetLog");
            dir.mkdirs();
            FileWriter w = new FileWriter(new File(dir, id + "_net.txt"), true);
            w.write(text);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context context() {
        return ctx != null ? ctx : CombiTablet.getAppContext();
    }

    /** Stores the relay's plan flag, in imp_tecn and in the plant's loaded settings. */
    private void savePlan(int plan) {
        try {
            MyDatabase db = new MyDatabase(context());
            db.open();
            db.updateImpCentralePrm(id_impianto, plan);
            db.close();
            Integer[] ids = USBCombiManager.getIds();
            if (ids != null && Arrays.asList(ids).contains(id_impianto))
                USBCombiManager.getInstance(id_impianto).mImpostazioni.isPremium = plan;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Posts to the handler, unless the link is no longer the current one. */
    private void post(Link from, MessageType type, byte[] data) {
        Handler h;
        synchronized (this) {
            if (link != from || handler == null)
                return;
            h = handler;
        }
        h.obtainMessage(what, new USBAccessoryManagerMessage(type, data)).sendToTarget();
    }

    private synchronized boolean appendRx(Link from, byte[] frame) {
        if (link != from)
            return false;
        if (rxLen + frame.length > rx.length)
            rx = Arrays.copyOf(rx, Math.max(rx.length * 2, rxLen + frame.length));
        System.arraycopy(frame, 0, rx, rxLen, frame.length);
        rxLen += frame.length;
        return true;
    }

    private static byte[] loginFrame(int flags, int subPort, String sn, String us, String psw, String token) {
        byte[] s = sn.getBytes();
        byte[] u = us.getBytes();
        byte[] p = psw.getBytes();
        byte[] t = token.getBytes();
        if (10 + s.length + u.length + p.length + t.length > 255)
            t = new byte[0];
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(flags);
        d.write(subPort >> 8);
        d.write(subPort);
        for (byte[] str : new byte[][] {s, u, p, t}) {
            d.write(str.length);
            d.write(str, 0, str.length);
        }
        return frame(APP_CONNECT, d.toByteArray());
    }

    private static boolean checksumOk(byte[] f) {
        int x = 0;
        for (int i = 1; i < f.length; i++)
            x ^= f[i];
        return (x & 0xFF) == 0;
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /** One TCP connection: connects, logs in, then reads until the link ends. */
    private class Link extends Thread {
        final Socket socket = new Socket();
        volatile OutputStream out;
        volatile boolean connected = false;
        volatile boolean loggedIn = false;
        /** Ended by disable(): nothing more is posted. */
        volatile boolean closed = false;
        /** The relay said why it ends the link: no DISCONNECTED on top of that. */
        volatile boolean quiet = false;

        Link() {
            super("NetworkManager-" + id_impianto);
        }

        @Override
        public void run() {
            String host = "", sn = "", us = "", psw = "", token = "";
            int port = 0;
            try {
                MyDatabase db = new MyDatabase(context());
                db.open();
                Cursor c = db.getImpTecn(id_impianto);
                try {
                    if (c.moveToFirst()) {
                        host = nz(c.getString(c.getColumnIndexOrThrow("ddns")));
                        sn = nz(c.getString(c.getColumnIndexOrThrow("sn_centrale")));
                        port = Integer.parseInt(nz(c.getString(c.getColumnIndexOrThrow("port_centrale"))));
                        token = nz(c.getString(c.getColumnIndexOrThrow("id_token")));
                        us = nz(c.getString(c.getColumnIndexOrThrow("us_cloud")));
                        psw = nz(c.getString(c.getColumnIndexOrThrow("psw_cloud")));
                    }
                } finally {
                    c.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int subPort = 0;
            if (handleChange == 0) {
                try {
                    subPort = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    subPort = 0;
                }
            }

            MessageType end = MessageType.DISCONNECTED;
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                // a relay that never answers the login must not hold the link: enable() retries
                socket.setSoTimeout(CONNECT_TIMEOUT);
                out = socket.getOutputStream();
                connected = true;
                send(loginFrame(isAdd ? 1 : 0, subPort, sn, us, psw, nz(CombiTablet.fbtoken)));

                InputStream in = socket.getInputStream();
                byte[] buf = new byte[1024];
                byte[] pending = new byte[0];
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] all = Arrays.copyOf(pending, pending.length + n);
                    System.arraycopy(buf, 0, all, pending.length, n);
                    int used = 0;
                    boolean got = false;
                    while (used < all.length) {
                        int len = all[used] & 0xFF;
                        if (len <= 2)
                            len = all.length - used; // not a frame: handed over as it is
                        else if (all.length - used < len)
                            break;
                        byte[] f = Arrays.copyOfRange(all, used, used + len);
                        used += len;
                        if (!loggedIn) {
                            if (!onLoginReply(f)) {
                                end = MessageType.ERROR;
                                return;
                            }
                            socket.setSoTimeout(0);
                        } else {
                            onFrame(f);
                            got |= appendRx(this, f);
                        }
                    }
                    pending = Arrays.copyOfRange(all, used, all.length);
                    if (got)
                        post(this, MessageType.READ, null);
                }
            } catch (UnknownHostException | NoRouteToHostException e) {
                end = MessageType.OFFLINE;
            } catch (Exception e) {
                if (String.valueOf(e.getMessage()).contains("unreachable"))
                    end = MessageType.OFFLINE;
            } finally {
                connected = false;
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!closed && !quiet) {
                    connectedCent = false;
                    post(this, end, null);
                }
            }
        }

        /** Handles [08][80][status][plan][reason][subH][subL][xor]; false if it is not that. */
        private boolean onLoginReply(byte[] f) {
            if (f.length < 8 || (f[1] & 0xFF) != APP_CONNECT || !checksumOk(f))
                return false;
            loggedIn = true;
            byte[] d = Arrays.copyOfRange(f, 1, f.length - 1);
            int status = d[1] & 0xFF;
            int plan = d[2] & 0xFF;
            int reason = d[3] & 0xFF;
            int subPort = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
            if (status == USBCombiManager.inOK || status == USBCombiManager.cloud_sim_scad)
                savePlan(plan);
            switch (status) {
                case USBCombiManager.inOK:
                    saveSubPort(subPort);
                    handleChange = 0;
                    connectedCent = true;
                    post(this, MessageType.CONNECTED, d);
                    post(this, MessageType.READY, null);
                    break;
                case USBCombiManager.not_allow:
                    quiet = true;
                    post(this, reason == 1 ? MessageType.NOT_MULTI_USER
                            : reason == 2 ? MessageType.NOT_MULTI_IMP : MessageType.NOT_ALLOWED, d);
                    break;
                case USBCombiManager.not_allow_cent:
                    quiet = true;
                    post(this, MessageType.NOT_ALLOWED_CENT, d);
                    break;
                case USBCombiManager.not_conn_cloud:
                    saveSubPort(0);
                    handleChange = 1;
                    // fall through
                default:
                    quiet = true;
                    post(this, MessageType.CONNECTED, d);
                    break;
            }
            return true;
        }

        /** Looks at a panel frame before the handler gets it. */
        private void onFrame(byte[] f) {
            int cmd = f[1] & 0xFF;
            if (cmd == USBCombiManager.get_premium_state && f.length > 4)
                savePlan(f[2] & 0xFF);
            if (cmd == USBCombiManager.not_allow_cent || cmd == USBCombiManager.not_conn_cloud
                    || cmd == USBCombiManager.busy || cmd == USBCombiManager.not_allow
                    || cmd == USBCombiManager.in_manut)
                quiet = true;
        }

        void send(byte[] data) {
            OutputStream o = out;
            if (o == null)
                return;
            synchronized (this) {
                try {
                    o.write(data);
                    o.flush();
                } catch (IOException e) {
                    appendLog(id_impianto, "write: " + e.getMessage() + "\r\n");
                }
            }
        }

        /** Says goodbye to the relay and closes the socket, on a thread of its own. */
        void close() {
            closed = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connected)
                        send(frame(APP_DISCONNECT, (byte) 0xE6));
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
