package org.linphone.core;

import java.net.InetSocketAddress;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 *
 * A call is a dialog named by its Call-ID, signalled over UDP with the peer's datagram address
 * (see Core for the wire format). No media is carried.
 * Outgoing: OutgoingInit, OutgoingProgress (INVITE sent), OutgoingRinging (180),
 * OutgoingEarlyMedia (183), then Connected and StreamsRunning on 2xx (ACK sent) or Error on
 * another final answer or on no answer at all within 32 s.
 * Incoming: IncomingReceived (180 Ringing sent), IncomingEarlyMedia after acceptEarlyMedia (183),
 * Connected and StreamsRunning after accept (200 OK).
 * End on terminate (BYE once answered, CANCEL while outgoing and unanswered, 603 while incoming and
 * unanswered), decline, BYE or CANCEL from the peer, or the incoming timeout (408). Error and End
 * are followed by Released on a later Core.iterate().
 */
public class Call {
    public enum State {
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Updating,
        EarlyUpdating,
        IncomingEarlyMedia,
        Error,
        End,
        Released
    }

    private final Core core;
    final String callId;
    private final Address remote;
    private final InetSocketAddress peer;
    private final boolean outgoing;
    private final String localUri;
    private final Core.Msg invite;
    private final long startedAt = System.currentTimeMillis();
    State state;
    private State resumeState;
    private boolean answered;
    private boolean confirmed;
    private int cseq;
    private CallParams params = new CallParams(false);
    private boolean cameraEnabled = true;

    /** invite is the peer's INVITE for an incoming call, null for an outgoing one. */
    Call(Core core, String callId, Address remote, InetSocketAddress peer, String localUri, Core.Msg invite) {
        this.core = core;
        this.callId = callId;
        this.remote = remote;
        this.peer = peer;
        this.outgoing = invite == null;
        this.localUri = localUri;
        this.invite = invite;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }

    CallParams getParams() {
        return params;
    }

    boolean isOver() {
        return state == State.End || state == State.Error || state == State.Released;
    }

    private boolean isIncomingUnanswered() {
        return !outgoing && !confirmed && !isOver();
    }

    /** Sends the first INVITE of an outgoing call. */
    void start() {
        sendRequest("INVITE", ++cseq, null, null);
        core.setState(this, State.OutgoingProgress, "Outgoing call in progress");
    }

    public void accept() {
        if (!isIncomingUnanswered()) {
            return;
        }
        confirmed = true;
        respond(200, "OK");
        core.setState(this, State.Connected, "Connected");
        core.setState(this, State.StreamsRunning, "Streams running");
    }

    public void acceptEarlyMedia() {
        if (state != State.IncomingReceived) {
            return;
        }
        respond(183, "Session Progress");
        core.setState(this, State.IncomingEarlyMedia, "Incoming call early media");
    }

    public void decline(Reason reason) {
        if (!isIncomingUnanswered()) {
            return;
        }
        respond(reason.code, reason.phrase);
        core.setState(this, State.End, reason == Reason.NotAnswered ? "Call not answered" : "Call declined");
    }

    public void terminate() {
        if (isOver()) {
            return;
        }
        if (confirmed) {
            sendRequest("BYE", ++cseq, null, null);
        } else if (outgoing) {
            sendRequest("CANCEL", 1, null, null);
        } else {
            decline(Reason.Declined);
            return;
        }
        core.setState(this, State.End, "Call terminated");
    }

    /** A re-INVITE once streams run, an UPDATE during early media; ignored in other states. */
    public void update(CallParams params) {
        this.params = params;
        if (state == State.StreamsRunning) {
            resumeState = state;
            core.setState(this, State.Updating, "Updating call");
            sendRequest("INVITE", ++cseq, null, null);
        } else if (state == State.IncomingEarlyMedia || state == State.OutgoingEarlyMedia) {
            resumeState = state;
            core.setState(this, State.EarlyUpdating, "Updating early call");
            sendRequest("UPDATE", ++cseq, null, null);
        }
    }

    /** Sends one INFO per digit, body "Signal=<digit>" and "Duration=100" (application/dtmf-relay). */
    public void sendDtmfs(String dtmfs) {
        if (isOver()) {
            return;
        }
        for (char digit : dtmfs.toCharArray()) {
            sendRequest("INFO", ++cseq, "Content-Type: application/dtmf-relay\r\n",
                    "Signal=" + digit + "\r\nDuration=100\r\n");
        }
    }

    public void enableCamera(boolean enabled) {
        cameraEnabled = enabled;
    }

    private void sendRequest(String method, int number, String extra, String body) {
        core.send(peer, core.request(method, remote.uri, localUri, remote.uri, callId, number, extra, body));
    }

    private void respond(int code, String reason) {
        core.send(peer, core.response(invite, code, reason));
    }

    /** Answers to this call's INVITE or UPDATE; answers to BYE, CANCEL and INFO need nothing. */
    void onResponse(Core.Msg m) {
        answered = true;
        String method = m.cseqMethod();
        if (state == State.OutgoingInit || state == State.OutgoingProgress || state == State.OutgoingRinging
                || state == State.OutgoingEarlyMedia) {
            if (!method.equals("INVITE")) {
                return;
            }
            if (m.code == 180) {
                core.setState(this, State.OutgoingRinging, "Remote ringing");
            } else if (m.code == 183) {
                core.setState(this, State.OutgoingEarlyMedia, "Early media");
            } else if (m.code >= 200) {
                sendRequest("ACK", m.cseqNumber(), null, null);
                if (m.code < 300) {
                    confirmed = true;
                    core.setState(this, State.Connected, "Connected");
                    core.setState(this, State.StreamsRunning, "Streams running");
                } else {
                    core.setState(this, State.Error, m.reason);
                }
            }
        } else if ((state == State.Updating && method.equals("INVITE"))
                || (state == State.EarlyUpdating && method.equals("UPDATE"))) {
            if (m.code < 200) {
                return;
            }
            if (method.equals("INVITE")) {
                sendRequest("ACK", m.cseqNumber(), null, null);
            }
            core.setState(this, resumeState, m.code < 300 ? "Call updated" : m.reason);
        }
    }

    /** An INVITE unanswered for 32 s fails; an incoming call unanswered past the core's timeout ends. */
    void checkTimeout(long now) {
        if (outgoing && !answered && !isOver() && now - startedAt > Core.TIMEOUT_MS) {
            core.setState(this, State.Error, "Request Timeout");
        } else if (isIncomingUnanswered() && now - startedAt > core.incTimeout * 1000L) {
            decline(Reason.NotAnswered);
        }
    }
}
