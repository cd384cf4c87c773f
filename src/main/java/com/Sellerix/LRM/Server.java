/*
 * Reads one server's connection settings from the parser's current Server element into values
 * exposed by getters. Construction is package-private and throws unless the id is above 0 and a
 * host is given, so every Server made has both. The dump logs the URL, user and hashes but not the
 * password.
 */
package com.Sellerix.LRM;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One camera server of servers.xml: a Server element with id, host, port, https, user, pass,
 * events and cloud ("true"/"false"), and whiteHashes: the SHA-256 hashes (hex) of the server
 * certificates to trust, separated by spaces or commas.
 */
public class Server {

    public int id() { return m_id; }
    public String host() { return m_host; }
    public int port() { return m_port; }
    public boolean https() { return m_https; }
    public String user() { return m_user; }
    public String pass() { return m_pass; }
    public boolean eventsEnabled() { return m_eventsEnabled; }
    public boolean cloudEnabled() { return m_cloudEnabled; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> whiteHashes() { return m_whiteHashes; }

    public void dumpWithTagAndPrefix_noThrow(String tag, String prefix1, String prefix2) {
        try {
            Log.w(tag, prefix2 + prefix1 + " Server:"
                    + "\n" + prefix2 + "    id:     " + m_id
                    + "\n" + prefix2 + "    url:    " + (m_https ? "https://" : "http://") + m_host + ":" + m_port
                    + "\n" + prefix2 + "    user:   " + m_user
                    + "\n" + prefix2 + "    events: " + m_eventsEnabled + ", cloud: " + m_cloudEnabled
                    + "\n" + prefix2 + "    hashes: " + m_whiteHashes
                    + "\n");
        }
        catch (Exception e) {
            Log.w("LRM Error", "Server.dumpWithTagAndPrefix_noThrow: " + e);
        }
    }

    Server(XmlPullParser parser) throws Exception {
        m_id = XmlParserFactory.intAttribute(parser, "id", 0);
        m_host = XmlParserFactory.stringAttribute(parser, "host", null);
        m_https = XmlParserFactory.booleanAttribute(parser, "https", false);
        // https is read before port so that the default port follows it: 443 with https, 80
        // without.
        m_port = XmlParserFactory.intAttribute(parser, "port", m_https ? 443 : 80);
        m_user = XmlParserFactory.stringAttribute(parser, "user", "");
        m_pass = XmlParserFactory.stringAttribute(parser, "pass", "");
        m_eventsEnabled = XmlParserFactory.booleanAttribute(parser, "events", false);
        m_cloudEnabled = XmlParserFactory.booleanAttribute(parser, "cloud", false);
        // Splits on runs of whitespace and commas and skips the empty pieces that a leading
        // separator or a missing attribute produce. For example, "AB12, cd34" gives ab12 and cd34.
        for (String hash : XmlParserFactory.stringAttribute(parser, "whiteHashes", "").split("[\\s,]+")) {
            if (!hash.isEmpty())
                m_whiteHashes.add(hash.toLowerCase());
        }
        // Checked after all the reads; a missing id also fails here, since its default is 0.
        if (m_id <= 0 || m_host == null)
            throw new Exception("ERROR: Server needs an id above 0 and a host");
    }

    private int m_id;
    private String m_host;
    private int m_port;
    private boolean m_https;
    private String m_user;
    private String m_pass;
    private boolean m_eventsEnabled;
    private boolean m_cloudEnabled;
    private List<String> m_whiteHashes = new ArrayList<String>();
}
