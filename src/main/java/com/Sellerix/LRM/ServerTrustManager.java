/*
 * Decides trust in a server's TLS chain. The constructor keeps the platform's default X509 trust
 * manager. checkServerTrusted first accepts a leaf certificate whose SHA-256 hash is among the
 * Server's white hashes and otherwise defers to that manager. Client checks and accepted issuers
 * go straight to it. isWhiteListed is static and is also called by ServerHostnameVerifier.
 */
package com.Sellerix.LRM;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server's certificate when its SHA-256 hash is among the server's white hashes, and
 * otherwise as the system does.
 */
public class ServerTrustManager implements X509TrustManager {

    public ServerTrustManager(Server server) throws KeyManagementException, NoSuchAlgorithmException {
        m_server = server;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory use the system's default trusted CAs.
            // KeyStoreException is wrapped to fit the constructor's declared exceptions.
            factory.init((KeyStore) null);
        }
        catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        // The last X509TrustManager found is kept. If there is none, the field stays null.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager)
                m_systemTrustManager = (X509TrustManager) trustManager;
        }
    }

    /**
     * Hashes the certificate's encoded form as 64 lowercase hex characters. Any exception answers
     * false, so the certificate falls through to the system check.
     */
    static public boolean isWhiteListed(Server server, Certificate certificate) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))
                hex.append(String.format("%02x", b));
            return server.whiteHashes().contains(hex.toString());
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_systemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the leaf, chain[0], is hashed. A null or empty chain skips the white list.
        if (chain != null && chain.length > 0 && isWhiteListed(m_server, chain[0]))
            return;
        m_systemTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return m_systemTrustManager.getAcceptedIssuers();
    }

    private final Server m_server;
    private X509TrustManager m_systemTrustManager = null;
}
