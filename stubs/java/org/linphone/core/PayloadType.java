package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * No media is carried, so a payload type only stores its name, rate and enabled flag.
 */
public class PayloadType {
    final String mimeType;
    final int clockRate;
    boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
