package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 */
public enum AVPFMode {
    Disabled
}
