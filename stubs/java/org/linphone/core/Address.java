package org.linphone.core;

import java.util.Locale;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * An address is a sip: URI, "sip:user@host:port;params", optionally written inside "<...>" after a
 * display name.
 */
public class Address {
    final String uri;
    final String username;
    final String host;
    final int port;

    private Address(String uri, String username, String host, int port) {
        this.uri = uri;
        this.username = username;
        this.host = host;
        this.port = port;
    }

    /** The URI without display name and angle brackets, URI parameters kept. */
    public String asStringUriOnly() {
        return uri;
    }

    /** "host" or "host:port", as written in the URI. */
    String hostPort() {
        return port > 0 ? host + ":" + port : host;
    }

    /**
     * Parses an address. In a header value (From, To) ";..." after a URI written without brackets
     * are header parameters such as the tag, and are dropped. Returns null if it is not a SIP URI.
     */
    static Address parse(String text, boolean headerValue) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                return null;
            }
            s = s.substring(lt + 1, gt).trim();
        } else if (headerValue && s.indexOf(';') >= 0) {
            s = s.substring(0, s.indexOf(';'));
        }
        String lower = s.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("sip:") && !lower.startsWith("sips:")) {
            return null;
        }
        String rest = s.substring(s.indexOf(':') + 1);
        int end = rest.length();
        for (char c : new char[] {';', '?'}) {
            if (rest.indexOf(c) >= 0) {
                end = Math.min(end, rest.indexOf(c));
            }
        }
        String userHost = rest.substring(0, end);
        int at = userHost.lastIndexOf('@');
        String username = at >= 0 ? userHost.substring(0, at) : null;
        String host = userHost.substring(at + 1);
        int port = 0;
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            host = host.substring(0, colon);
        }
        if (host.isEmpty()) {
            return null;
        }
        return new Address(s, username, host, port);
    }
}
