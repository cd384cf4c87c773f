package com.Sellerix.LRM;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * A white-listed certificate is the server's whatever host name it was reached by; any other is
 * checked against the host name as the system does.
 */
public class ServerHostnameVerifier implements HostnameVerifier {

    public ServerHostnameVerifier(Server server) {
        m_server = server;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length > 0 && ServerTrustManager.isWhiteListed(m_server, chain[0]))
                return true;
        }
        catch (Exception e) {
            return false;
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private final Server m_server;
}
