package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * Cleared is reached when a REGISTER with Expires: 0 is answered with 2xx.
 */
public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
