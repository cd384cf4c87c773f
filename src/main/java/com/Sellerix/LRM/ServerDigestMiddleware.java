/*
 * Answers a server's Digest challenge with the Server's user and password. onResponseReady looks
 * at each finished response. For a 401 carrying a Digest challenge, it builds a copy of the
 * request. authorization then parses the challenge and computes that copy's Authorization header,
 * and md5 supplies the hex digests. In this library a non-null return is the next request the
 * client sends, and null lets the response stand.
 */
package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.SimpleMiddleware;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP digest authentication (RFC 7616, MD5, qop "auth" or none) with the server's user and
 * password: a 401 with a Digest challenge is answered once by the same request with an
 * Authorization header. A request that already carried one is not retried.
 */
public class ServerDigestMiddleware extends SimpleMiddleware {

    public ServerDigestMiddleware(Server server) {
        m_server = server;
    }

    @Override
    public AsyncHttpRequest onResponseReady(OnResponseReadyData data) {
        try {
            String challenge = data.response.headers().get("WWW-Authenticate");
            // Only a 401 whose WWW-Authenticate begins with "Digest " (any case) is answered. The
            // retry itself carries Authorization, so a second 401 to it ends here and a wrong
            // password costs one retry, not a loop.
            if (data.response.code() != 401 || challenge == null || !challenge.regionMatches(true, 0, "Digest ", 0, 7)
                    || data.request.getHeaders().get("Authorization") != null)
                return null;
            // The headers go into a new Headers object, so adding Authorization changes only the
            // retry. The original timeout is carried over.
            AsyncHttpRequest retry = new AsyncHttpRequest(data.request.getUri(), data.request.getMethod(),
                    new Headers().addAll(data.request.getHeaders()));
            retry.setTimeout(data.request.getTimeout());
            // The digest covers the request line's URI: the path and the query.
            String query = data.request.getUri().getEncodedQuery();
            // An empty path becomes "/". For example, path "/events" with query "lastFetched=5"
            // gives "/events?lastFetched=5", and an empty path with no query gives "/".
            String uri = (data.request.getPath().isEmpty() ? "/" : data.request.getPath()) + (query != null && !query.isEmpty() ? "?" + query : "");
            // substring(7) drops the "Digest " prefix checked above, leaving only the parameter
            // list.
            retry.setHeader("Authorization", authorization(challenge.substring(7), data.request.getMethod(), uri));
            return retry;
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerDigestMiddleware.onResponseReady: " + e);
            return null;
        }
    }

    String authorization(String challenge, String method, String uri) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Each name=value pair is taken, quoted or bare up to a comma or space, and names are
        // lowercased. A repeated name keeps its last value. For example, realm="cams", nonce=abc,
        // qop="auth,auth-int" gives realm cams, nonce abc and qop auth,auth-int.
        Matcher matcher = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(challenge);
        while (matcher.find())
            params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        // A missing realm or nonce is hashed and sent as an empty string.
        String realm = params.containsKey("realm") ? params.get("realm") : "";
        String nonce = params.containsKey("nonce") ? params.get("nonce") : "";
        String qop = params.get("qop");
        String ha1 = md5(m_server.user() + ":" + realm + ":" + m_server.pass());
        String ha2 = md5(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"" + m_server.user() + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
        // The qop list must contain the token auth, so "auth-int,auth" takes this branch and
        // "auth-int" alone does not. The client nonce is 16 hex digits from a random long. nc is
        // always 00000001, since each challenge is answered once.
        if (qop != null && qop.matches("(?i)(.*,\\s*)?auth(\\s*,.*)?")) {
            String cnonce = String.format("%016x", new SecureRandom().nextLong());
            header.append(", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"");
        }
        else
            header.append(", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
        // opaque is echoed quoted, and algorithm unquoted, as the server sent them.
        if (params.containsKey("opaque"))
            header.append(", opaque=\"" + params.get("opaque") + "\"");
        if (params.containsKey("algorithm"))
            header.append(", algorithm=" + params.get("algorithm"));
        return header.toString();
    }

    /**
     * Two lowercase hex digits per byte of the UTF-8 text's digest, so always 32 characters.
     */
    static private String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private final Server m_server;
}
