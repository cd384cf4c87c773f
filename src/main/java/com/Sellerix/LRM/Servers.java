/*
 * Reads the list of servers from servers.xml in the app's files folder. The factory opens a parser
 * at the Servers element. The constructor builds a Server from each Server start tag after it, and
 * logs and skips any whose constructor throws. Lookups are by list index or by server id.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The camera servers that the Qt side writes to servers.xml: a Servers element holding Server
 * elements. A server that fails to parse is left out.
 */
public class Servers {

    static public Servers makeFromDefaultServersFileOfContext_orNull_noThrow(Context context) {
        try {
            File file = new File(context.getFilesDir(), "servers.xml");
            return new Servers(XmlParserFactory.createForFileAtElement(file, "Servers"));
        }
        catch (Exception e) {
            Log.w("LRM Error", "Servers.makeFromDefaultServersFileOfContext_orNull_noThrow: " + e);
            return null;
        }
    }

    public int count() { return m_servers.size(); }
    public Server get(int index) { return m_servers.get(index); }

    /**
     * Returns the first server with that id, or null when none has it.
     */
    public Server findServerById_orNull_noThrow(int id) {
        for (Server server : m_servers) {
            if (server.id() == id)
                return server;
        }
        return null;
    }

    private Servers(XmlPullParser parser) throws Exception {
        // Starts with next() because the parser stands on the Servers tag itself. Scanning runs to
        // the end of the document.
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && parser.getName().equals("Server")) {
                try {
                    m_servers.add(new Server(parser));
                }
                catch (Exception e) {
                    Log.w("LRM Error", "Servers: skipped a server: " + e);
                }
            }
        }
    }

    private List<Server> m_servers = new ArrayList<Server>();
}
