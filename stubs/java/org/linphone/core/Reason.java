package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * Each reason carries the final response sent when an incoming call is declined with it.
 */
public enum Reason {
    Declined(603, "Decline"),
    NotAnswered(408, "Request Timeout");

    final int code;
    final String phrase;

    Reason(int code, String phrase) {
        this.code = code;
        this.phrase = phrase;
    }
}
