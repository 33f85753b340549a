package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * No media is carried, so the policy only stores its values.
 */
public class VideoActivationPolicy {
    boolean automaticallyAccept;
    boolean automaticallyInitiate;

    public void setAutomaticallyAccept(boolean enable) {
        automaticallyAccept = enable;
    }

    public void setAutomaticallyInitiate(boolean enable) {
        automaticallyInitiate = enable;
    }
}
