package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * The stand-in signals over UDP only. Its port is taken from udpPort when Core.start() runs: a
 * positive value binds that port, -1 (random, the default) or 0 an ephemeral one. The TCP and TLS
 * ports are only stored.
 */
public class Transports {
    int udpPort = -1;
    int tcpPort = -1;
    int tlsPort = -1;

    public void setUdpPort(int port) {
        udpPort = port;
    }

    public void setTcpPort(int port) {
        tcpPort = port;
    }

    public void setTlsPort(int port) {
        tlsPort = port;
    }
}
