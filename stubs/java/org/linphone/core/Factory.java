package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 */
public class Factory {
    private static final Factory INSTANCE = new Factory();
    private boolean debug;
    private String debugTag = "Linphone";

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        debugTag = tag;
    }

    /** For tools.Log. */
    public boolean debugEnabled() {
        return debug;
    }

    /** For tools.Log. */
    public String debugTag() {
        return debugTag;
    }

    /** The paths are not used: the stand-in keeps no configuration file. */
    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core(systemContext);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Returns null when the text is not a sip: or sips: URI. */
    public Address createAddress(String address) {
        return Address.parse(address, false);
    }
}
