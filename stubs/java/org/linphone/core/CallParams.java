package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * No media is carried, so the parameters only store the video flag.
 */
public class CallParams {
    boolean videoEnabled;

    CallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void enableVideo(boolean enabled) {
        videoEnabled = enabled;
    }
}
