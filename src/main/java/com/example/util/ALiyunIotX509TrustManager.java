/*
 * Wraps the first X509TrustManager that the default TrustManagerFactory yields and forwards all
 * three trust calls to it unchanged.
 */
package com.example.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's chain against the platform's trusted certificates, so
 * javax.net.ssl.trustStore decides what is trusted.
 */
public class ALiyunIotX509TrustManager implements X509TrustManager {

    public ALiyunIotX509TrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store:
        // javax.net.ssl.trustStore if set, otherwise the JDK's cacerts.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                m_platformTrustManager = (X509TrustManager) tm;
                // The first X509 manager found wins, and any later ones are ignored.
                return;
            }
        }
        // Construction fails here rather than leave the delegate null, which would make every
        // later check throw NullPointerException.
        throw new IllegalStateException("No X509TrustManager on this platform");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return m_platformTrustManager.getAcceptedIssuers();
    }

    /**
     * Set once in the constructor and never reassigned afterwards.
     */
    private X509TrustManager m_platformTrustManager;
}
