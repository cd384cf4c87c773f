/*
 * Runs a single asynchronous HTTP GET to one URL on behalf of a Server. The constructor builds a
 * client whose TLS trust manager, hostname verifier and inserted digest middleware are each
 * created from that Server. Either start method sends the request once, with a string callback or
 * a byte-buffer-list callback, after setting common headers. Each start keeps the returned Future
 * so that cancel_noThrow can abort the request.
 */
package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ServerHttpOperation {
    static public ServerHttpOperation makeForServerAndUrl_orNull_noThrow(Server server, String url) {
        try {
            return new ServerHttpOperation(server, url);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerHttpOperation.makeForServerAndUrl_orNull_noThrow: " + e);
            return null;
        }
    }

    /**
     * Becomes true once a start succeeds and stays true after cancel.
     */
    public boolean started() { return m_started; }

    /**
     * Returns false on any exception, including a second start or a malformed version in the
     * user-agent constant.
     */
    public boolean startWithStringCallback_noThrow(AsyncHttpClient.StringCallback callback, int timeout) {
        try {
            return startWithStringCallback(callback, timeout);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerHttpOperation.startWithStringCallback_noThrow: " + e);
            return false;
        }
    }

    public boolean startWithByteBufferListCallback_noThrow(AsyncHttpClient.DownloadCallback callback, int timeout) {
        try {
            return startWithByteBufferListCallback(callback, timeout);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerHttpOperation.startWithByteBufferListCallback_noThrow: " + e);
            return false;
        }
    }

    /**
     * Cancels any pending request and drops the client. Because m_started is not reset, a later
     * start throws and returns false, so an operation cannot be reused.
     */
    public void cancel_noThrow() {
        try {
            if (m_future != null)
                m_future.cancel();
            m_future = null;
            m_httpClient = null;
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerHttpOperation.cancel_noThrow: " + e);
        }
    }

    /**
     * The same trust-manager array initializes the SSLContext and is also set on the SSL
     * middleware. Algorithm or init failures make the factory return null.
     */
    private ServerHttpOperation(Server server, String url) throws KeyManagementException, NoSuchAlgorithmException {
        m_server = server;
        m_url = url;
        m_httpClient = new AsyncHttpClient(AsyncServer.getDefault());
        TrustManager trustManager = new ServerTrustManager(m_server);
        TrustManager[] trustManagers = new TrustManager[] {trustManager};
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustManagers, new SecureRandom());
        m_httpClient.getSSLSocketMiddleware().setTrustManagers(trustManagers);
        m_httpClient.getSSLSocketMiddleware().setHostnameVerifier(new ServerHostnameVerifier(m_server));
        m_httpClient.getSSLSocketMiddleware().setSSLContext(sc);
        m_httpClient.insertMiddleware(new ServerDigestMiddleware(m_server));
    }

    private boolean startWithStringCallback(AsyncHttpClient.StringCallback callback, int timeout) throws Exception {
        if (m_started)
            throw new Exception("ERROR: ServerHttpOperation.startWithStringCallback: attempting double-start");
        AsyncHttpGet request = new AsyncHttpGet(m_url);
        request.setTimeout(timeout);
        setCommonRequestParameters(request);
        m_future = m_httpClient.executeString(request, callback);
        // m_started is set only after execute returns, so if execute throws, the operation can
        // still be started.
        m_started = true;
        return true;
    }

    private boolean startWithByteBufferListCallback(AsyncHttpClient.DownloadCallback callback, int timeout) throws Exception {
        if (m_started)
            throw new Exception("ERROR: ServerHttpOperation.startWithByteBufferListCallback: attempting double-start");
        AsyncHttpGet request = new AsyncHttpGet(m_url);
        request.setTimeout(timeout);
        setCommonRequestParameters(request);
        m_future = m_httpClient.executeByteBufferList(request, callback);
        m_started = true;
        return true;
    }

    /**
     * The user-agent constant must have three '$'-separated parts. For example, "A$B$2.5.1" gives
     * User-Agent "A-B" and X-Client-Version (2<<48)+(5<<32)+(1<<16) = 562971428323328.
     */
    private void setCommonRequestParameters(AsyncHttpGet request) {
        String userAgent = ServiceConstantsOEM.WIDGET_USER_AGENT_STRING;
        String xClientVersion = "UnknownClientVersion";
        {
            String[] userAgentParts = userAgent.split("\\$", 0);
            if (userAgentParts.length == 3) {
                userAgent = userAgentParts[0] + "-" + userAgentParts[1];
                String[] versionParts = userAgentParts[2].split("\\.", 0);
                if (versionParts.length == 3) {
                    // The three numbers fill the top three 16-bit fields, so a part above 65535
                    // spills into the next one. A non-numeric part throws NumberFormatException
                    // out of the start method.
                    long versionValue = (Long.parseLong(versionParts[0]) << 48) +
                            (Long.parseLong(versionParts[1]) << 32) +
                            (Long.parseLong(versionParts[2]) << 16);
                    xClientVersion = "" + versionValue;
                }
            }
            else
                userAgent = "UnknownUserAgent";
        }
        request.setHeader("User-Agent", userAgent);
        request.setHeader("X-Client-Version", xClientVersion);
        // These headers ask servers and intermediaries not to cache or transform the response.
        request.setHeader("Cache-Control", "no-transform, no-cache, no-store, max-age=0");
        request.setHeader("Pragma", "no-cache");
    }

    private Server m_server = null;
    private String m_url = "";
    private AsyncHttpClient m_httpClient = null;
    private Future m_future = null;
    private boolean m_started = false;
}
