package com.quarara.simplyaandroidcloud;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The platform's part that Robolectric lacks: SSLCertificateSocketFactory.getInsecure needs the
 * device's own TLS provider (AndroidOpenSSL). Here it gives what the device gives, a factory that
 * accepts any certificate, on the JVM's TLS. Registered for every test in robolectric.properties.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowInsecureTls {
    @Implementation
    protected static SSLSocketFactory getInsecure(int handshakeTimeoutMillis, SSLSessionCache cache) {
        try {
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return c.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
