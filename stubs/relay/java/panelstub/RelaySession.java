/*
 * Stand-in for the cloud relay and the alarm panel behind it (test side only): one app
 * connection. It answers the app's login (see NetworkManager for the handshake), then speaks for
 * the panel: hello 0x50, panel limits 0x0C and programming 0x07 when the app's copy is stale,
 * status frames on each poll [04 1F E6 F9], code login 0x2A, the panel's commands (AlarmCommands,
 * then AutomationCommands, then MainCommands; a busy panel refuses them) and the cloud's; a silent
 * panel answers no command at all. One frame per TCP write, the next only on the app's ACK
 * [E6 cmd] or poll; a NAK [F5 cmd] gets the last frame again.
 *
 * Pacing: the app keeps only the first frame of what it reads at once, so one frame at a time is
 * on its way, each answering the app's last frame. A command, though, may cross the frame sent
 * for the app's last poll: its first answer takes the place of the answer to the app's next poll
 * (the app polls once it has read that frame), or, when no poll comes (the app dropped it for the
 * command, or the frame ended a cycle), goes out REPLY_GAP ms after the last frame, by when the app
 * has read it. Answers follow each other in the order of the commands; a command drops only the
 * rest of a status cycle. A 0x35 gets neither poll nor ACK: the next frame, or a command's answer,
 * follows it REPLY_GAP ms later.
 */
package panelstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

final class RelaySession implements Runnable {

    static final int APP_CONNECT = 0x80, ENABLE_PREMIUM = 0x81, GET_PREMIUM_STATE = 0x83,
            APP_DISCONNECT = 0x8F, REQ_STATE = 0x1F, CODE_LOGIN = 0x2A, ACK = 0xE6, NAK = 0xF5;
    static final int OK = 230, NOT_ON_CLOUD = 248, NOT_ALLOWED = 251;
    /** The plan the relay reports: free. */
    static final int PLAN_FREE = 0;
    /** Least time between a frame and the first answer to a command that may have crossed it (ms). */
    static final long REPLY_GAP = 500;
    /** Least time between two frames (ms). */
    static final long FRAME_GAP = 60;

    /** A frame still to send; built when it goes out, with the flow flag known then. */
    interface Out {
        byte[] build(boolean more);
    }

    private final PanelRelay relay;
    private final Socket socket;
    final Deque<Out> queue = new ArrayDeque<>();
    PanelState panel;
    private OutputStream out;
    byte[] last;
    private final AlarmCommands alarm = new AlarmCommands(this);
    private boolean fullCycleSent;
    private long lastSent;
    /** When the first answer to a command, or the frame after a 0x35, goes out unless the app polls first; 0 = none due. */
    private long replyDue;
    /** Frames at the head of the queue that must go out; the rest is a status cycle a command drops. */
    private int kept;
    private InputStream in;

    RelaySession(PanelRelay relay, Socket socket) {
        this.relay = relay;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            if (!login(Frames.read(in)))
                return;
            byte[] f;
            while ((f = next()) != null) {
                if (!Frames.valid(f))
                    continue;
                relay.log("> " + Frames.hex(f));
                if (!handle(f))
                    return;
            }
        } catch (IOException e) {
            // link gone
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        relay.ended(this);
    }

    /**
     * [len][80][flags][subH][subL][n][serial][n][user][n][password][n][token][xor] ->
     * [08][80][status][plan][reason][subH][subL][xor]. Only status 230 keeps the link.
     */
    private boolean login(byte[] f) throws IOException {
        if (f == null || !Frames.valid(f) || (f[1] & 0xFF) != APP_CONNECT)
            return false;
        int flags = f[2] & 0xFF;
        int subPort = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
        String[] s = new String[4];
        int o = 5;
        for (int i = 0; i < 4; i++) {
            int n = f[o] & 0xFF;
            s[i] = new String(f, o + 1, n, StandardCharsets.UTF_8);
            o += 1 + n;
        }
        PanelState p = relay.panel(s[0]);
        int status;
        int reason = 0;
        if (p == null) {
            status = NOT_ON_CLOUD;
        } else if (!s[2].equals(p.program.cloudUsers.get(s[1]))) {
            status = NOT_ALLOWED;
        } else {
            status = p.program.relayStatus;
        }
        if (status == OK && subPort == 0)
            subPort = relay.newSubPort();
        relay.log("login " + s[0] + " user " + s[1] + (flags == 1 ? " (add)" : "") + " -> " + status);
        send(Frames.build(APP_CONNECT, status, PLAN_FREE, reason, subPort >> 8, subPort));
        if (status != OK)
            return false;
        panel = p;
        send((flags & 1) != 0 ? p.program.panelInfoFrame() : p.program.helloFrame());
        return true;
    }

    /** The app's next frame; an answer to a command that falls due meanwhile goes out. */
    private byte[] next() throws IOException {
        while (replyDue != 0 && in.available() == 0) {
            if (System.currentTimeMillis() >= replyDue) {
                replyDue = 0;
                sendNext();
            } else {
                sleep(5);
            }
        }
        return Frames.read(in);
    }

    /** One frame from the app; false ends the link. */
    private boolean handle(byte[] f) throws IOException {
        int cmd = f[1] & 0xFF;
        switch (cmd) {
            case REQ_STATE: {
                int size = queue.size();
                AutomationCommands.handle(panel, f, queue); // a timed scenario that has ended: its [15 00] first
                kept += queue.size() - size;
                replyDue = 0; // the poll a command's answer waited for
                if (queue.isEmpty())
                    queueCycle();
                sendNext();
                return true;
            }
            case ACK:
                // the next event log page, time program packet or programming frame (0x0C, 0x07)
                if (alarm.handle(f) || AutomationCommands.handle(panel, f, queue)
                        || last != null && ((last[1] & 0xFF) == 0x0C || (last[1] & 0xFF) == 0x07))
                    sendNext();
                return true;
            case NAK:
                if (last != null)
                    send(last);
                return true;
            case 0x0C:
                // the app's answer to the hello: byte 5 = 1 when its programming matches
                if ((f[5] & 0xFF) == 1) {
                    queueCycle();
                } else {
                    for (byte[] p : panel.program.programmingFrames())
                        queue.add(more -> p);
                    kept = queue.size();
                }
                sendNext();
                return true;
            case APP_DISCONNECT:
                return false;
            default:
                command(f);
                return true;
        }
    }

    /**
     * A command: its answer goes behind what must still go out (answers to earlier commands, the
     * programming), in place of the rest of the status cycle, its first frame when due. A busy
     * panel refuses the panel's commands; a silent one answers no command, the cloud's included.
     */
    private void command(byte[] f) {
        int cmd = f[1] & 0xFF;
        if (panel.silent)
            return;
        java.util.List<Out> before = new java.util.ArrayList<>();
        for (; kept > 0; kept--)
            before.add(queue.poll());
        queue.clear();
        if (cmd != ENABLE_PREMIUM && cmd != GET_PREMIUM_STATE && panel.refuses()) {
            queue.add(more -> Frames.build(NAK, cmd));
        } else if (!alarm.handle(f) && !AutomationCommands.handle(panel, f, queue) && !answer(MainCommands.answer(panel, f))) {
            if (cmd == CODE_LOGIN) {
                int n = f[2] & 0xFF;
                final int code = panel.login(new String(f, 3, n, StandardCharsets.US_ASCII));
                relay.log(panel.serial() + " code login -> " + code);
                queue.add(more -> Frames.build(0x15, 0x15, more ? 1 : 0));
                queue.add(more -> status(0x19, panel.codeRecord(code), more));
                queue.add(more -> Frames.build(0x15, 0x00, more ? 1 : 0));
            } else if (cmd == GET_PREMIUM_STATE) {
                queue.add(more -> Frames.build(GET_PREMIUM_STATE, PLAN_FREE, 0));
            } else {
                queue.add(more -> Frames.build(NAK, cmd));
            }
        }
        for (int i = before.size() - 1; i >= 0; i--)
            queue.addFirst(before.get(i));
        kept = queue.size();
        sendReply(cmd);
    }

    /** The status frames of one poll cycle; the first cycle of a link also sends the set-up ones. */
    private void queueCycle() {
        final PanelState p = panel;
        AutomationCommands.cycle(p, queue, !fullCycleSent);
        if (!fullCycleSent) {
            fullCycleSent = true;
            queue.add(more -> status(0x12, p.areasExtra(), more));
            queue.add(more -> status(0x0A, p.paramOut(), more));
            queue.add(more -> status(0x18, p.macros(), more));
            queue.add(more -> status(0x14, p.alarmMemory(), more));
            queue.add(more -> status(0x10, p.gsm(), more));
        }
        queue.add(more -> status(0x0D, p.zones(), more));
        queue.add(more -> status(0x0F, p.zonesExtra(), more));
        queue.add(more -> status(0x13, p.troubles(), more));
        queue.add(more -> status(0x0E, p.periodic(), more));
        alarm.queueStatus();
        queue.add(more -> status(0x08, p.status(), more));
    }

    /** Status frame: payload + flow flag (1 = more follows, 0 = cycle done). */
    static byte[] status(int cmd, byte[] payload, boolean more) {
        byte[] d = java.util.Arrays.copyOf(payload, payload.length + 1);
        d[payload.length] = (byte) (more ? 1 : 0);
        return Frames.build(cmd, d);
    }

    /** Queues an answer of several frames, flow flags set, to go out one on each poll; false for none. */
    private boolean answer(java.util.List<byte[]> frames) {
        if (frames == null)
            return false;
        queue.clear();
        for (byte[] x : frames)
            queue.add(more -> x);
        return true;
    }

    void sendNext() throws IOException {
        Out next = queue.poll();
        if (next == null)
            return;
        if (kept > 0)
            kept--;
        send(next.build(!queue.isEmpty()));
    }

    /**
     * Sends the first frame queued for a command (see the pacing above) on the app's next poll or
     * at REPLY_GAP after the last frame. A command that answers the answer to the one before (a
     * chunked upload) cannot have crossed a poll's frame: its answer goes out at once.
     */
    private void sendReply(int cmd) {
        if (replyDue != 0)
            return; // an earlier command's answer, or the frame after a 0x35, is due first
        boolean chained = last != null && (last[1] & 0xFF) == cmd;
        replyDue = Math.max(System.currentTimeMillis(), chained ? 0 : lastSent + REPLY_GAP);
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    void send(byte[] frame) throws IOException {
        // a frame close behind another may reach the app in the same read, which keeps only the first
        long gap = lastSent + FRAME_GAP - System.currentTimeMillis();
        if (gap > 0)
            sleep(gap);
        lastSent = System.currentTimeMillis();
        last = frame;
        relay.log("< " + Frames.hex(frame));
        out.write(frame);
        out.flush();
        if ((frame[1] & 0xFF) == 0x35)
            replyDue = lastSent + REPLY_GAP;
    }
}
