package org.linphone.core;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 *
 * Core.refreshRegisters() makes each proxy config send
 *   REGISTER sip:<server host[:port]> SIP/2.0   (Expires: 3600, or 0 once registration is disabled)
 * to the server address (or else the identity's domain), port 5060 when none is given, over UDP on
 * loopback whatever ";transport=" says. 2xx gives Ok (Cleared for Expires: 0); a 401 carrying
 * "WWW-Authenticate: Digest realm=..., nonce=..." is answered once with an MD5 digest
 * (RFC 2617 without qop); any other final answer, or none in 32 s, gives Failed.
 */
public class ProxyConfig {
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");

    private final Core core;
    final String callId = UUID.randomUUID().toString();
    Address identity;
    String serverAddr;
    boolean registerEnabled;
    AVPFMode avpfMode;
    RegistrationState state = RegistrationState.None;
    private int cseq;
    private long pendingSince;
    private int pendingExpires;
    private boolean authTried;

    ProxyConfig(Core core) {
        this.core = core;
    }

    /** Changes are applied as they are made, so edit() and done() only bracket them. */
    public void edit() {
    }

    public void done() {
    }

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    public void setAvpfMode(AVPFMode mode) {
        avpfMode = mode;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    /** Registers while registration is enabled, unregisters once it is disabled after an Ok. */
    void refresh() {
        if (registerEnabled) {
            authTried = false;
            sendRegister(3600, null);
        } else if (state == RegistrationState.Ok) {
            authTried = false;
            sendRegister(0, null);
        }
    }

    private Address server() {
        return Address.parse(serverAddr != null ? serverAddr : identity == null ? null : identity.uri, false);
    }

    private void sendRegister(int expires, String authorization) {
        Address server = server();
        InetSocketAddress registrar = core.loopbackTarget(server);
        if (identity == null || registrar == null || !core.isStarted()) {
            core.setRegistrationState(this, RegistrationState.Failed, "Registrar not reachable on loopback");
            return;
        }
        pendingExpires = expires;
        pendingSince = System.currentTimeMillis();
        String extra = "Expires: " + expires + "\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n");
        core.send(registrar, core.request("REGISTER", "sip:" + server.hostPort(), identity.uri, identity.uri,
                callId, ++cseq, extra, null));
        core.setRegistrationState(this, RegistrationState.Progress, "Registration in progress");
    }

    void onResponse(Core.Msg m) {
        if (pendingSince == 0 || m.code < 200) {
            return;
        }
        pendingSince = 0;
        AuthInfo auth = core.authInfoFor(identity);
        String challenge = m.header("WWW-Authenticate");
        if (m.code < 300) {
            if (pendingExpires == 0) {
                core.setRegistrationState(this, RegistrationState.Cleared, "Unregistration done");
            } else {
                core.setRegistrationState(this, RegistrationState.Ok, "Registration successful");
            }
        } else if (m.code == 401 && !authTried && auth != null && challenge != null) {
            authTried = true;
            sendRegister(pendingExpires, digest(auth, challenge, "sip:" + server().hostPort()));
        } else {
            core.setRegistrationState(this, RegistrationState.Failed, m.reason);
        }
    }

    void checkTimeout(long now) {
        if (pendingSince != 0 && now - pendingSince > Core.TIMEOUT_MS) {
            pendingSince = 0;
            core.setRegistrationState(this, RegistrationState.Failed, "Request Timeout");
        }
    }

    private static String digest(AuthInfo auth, String challenge, String uri) {
        String realm = "";
        String nonce = "";
        Matcher p = PARAM.matcher(challenge);
        while (p.find()) {
            if (p.group(1).equalsIgnoreCase("realm")) {
                realm = p.group(2);
            } else if (p.group(1).equalsIgnoreCase("nonce")) {
                nonce = p.group(2);
            }
        }
        String ha1 = auth.ha1 != null ? auth.ha1 : md5(auth.username + ":" + realm + ":" + auth.password);
        String response = md5(ha1 + ":" + nonce + ":" + md5("REGISTER:" + uri));
        return "Digest username=\"" + auth.username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
