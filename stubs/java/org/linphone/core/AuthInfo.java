package org.linphone.core;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * The credentials answer a registrar's 401 challenge with an MD5 digest (see ProxyConfig).
 */
public class AuthInfo {
    final String username;
    final String userid;
    final String password;
    String ha1;
    final String realm;
    final String domain;
    String algorithm;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public void setHa1(String ha1) {
        this.ha1 = ha1;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getUsername() {
        return username;
    }
}
