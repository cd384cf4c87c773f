/*
 * Fetches new and read events from one server. The constructor starts the GET at once through a
 * ServerHttpOperation. OpCallback receives the reply, parseAnswer turns it into an OpResult, and
 * the EventNotificationHandler is handed that result. m_inProgress is volatile because it is read
 * by the callback and set by the caller's thread. Once stop_noThrow or a failure clears it, a late
 * callback delivers nothing.
 */
package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One events request to a server: GET /events?lastFetched=ID&lastRead=ID. The answer is an Events
 * element holding the newer Event elements (in the form Event saves) and a Read element (id) for
 * each event read elsewhere since lastRead. The result goes back to the handler's thread.
 */
public class ServerEventFetchOperation {

    /**
     * serverId tags the result with the server it came from. Only parseAnswer fills the two lists.
     */
    static public class OpResult {
        public int serverId() { return m_serverId; }
        public List<Event> fetchedEvents() { return m_fetchedEvents; }
        public List<String> readEvents() { return m_readEvents; }

        OpResult(int serverId) { m_serverId = serverId; }

        private final int m_serverId;
        private final List<Event> m_fetchedEvents = new ArrayList<Event>();
        private final List<String> m_readEvents = new ArrayList<String>();
    }

    /**
     * Returns null when the constructor throws, meaning the request could not start. When mobile
     * data blocks the request, it returns an operation that is not in progress.
     */
    static public ServerEventFetchOperation make_orNull_noThrow(ForegroundService context, EventNotificationHandler handler,
                                                                AppConfig appConfig, Server server, String lastFetchedId, String lastReadId) {
        try {
            return new ServerEventFetchOperation(context, handler, appConfig, server, lastFetchedId, lastReadId);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetchOperation.make_orNull_noThrow: " + e);
            return null;
        }
    }

    /**
     * True from the start of the request until its result is handed on, it fails or it is stopped.
     */
    public boolean inProgress() { return m_inProgress; }

    /**
     * The flag is cleared before cancelling, so a callback that races with the cancel is ignored.
     */
    public void stop_noThrow() {
        m_inProgress = false;
        if (m_httpOp != null)
            m_httpOp.cancel_noThrow();
    }

    /**
     * Every start tag is visited at any depth. Each Event element adds one entry, and a Read
     * without id is skipped. For example, an Events element with two Event children and a Read
     * id="7" gives two fetched events and readEvents ["7"]. An empty Events element gives two
     * empty lists.
     */
    static OpResult parseAnswer(int serverId, String answer) throws Exception {
        OpResult opResult = new OpResult(serverId);
        XmlPullParser parser = XmlParserFactory.createForString(answer);
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("Event"))
                opResult.m_fetchedEvents.add(Event.makeFromXmlElement_orNull_noThrow(parser));
            else if (parser.getName().equals("Read") && parser.getAttributeValue(null, "id") != null)
                opResult.m_readEvents.add(parser.getAttributeValue(null, "id"));
        }
        return opResult;
    }

    /**
     * On mobile data that the app config doesn't allow, nothing is requested and the operation is
     * over at once, so the next refresh tries again.
     */
    private ServerEventFetchOperation(ForegroundService context, EventNotificationHandler handler,
                                      AppConfig appConfig, Server server, String lastFetchedId, String lastReadId) throws Exception {
        m_handler = handler;
        m_serverId = server.id();
        // This early return leaves m_httpOp null and m_inProgress false, so stop_noThrow has
        // nothing to cancel.
        if (!appConfig.appMobileDataAllowed() && Network.isCurrentNetworkMobileData_noThrow(context))
            return;
        String url = (server.https() ? "https" : "http") + "://" + server.host() + ":" + server.port()
                + "/events?lastFetched=" + URLEncoder.encode(lastFetchedId, "UTF-8")
                + "&lastRead=" + URLEncoder.encode(lastReadId, "UTF-8");
        m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(server, url);
        // The flag is set before the start call, so a callback that arrives during the start
        // passes the check in onCompleted.
        m_inProgress = true;
        if (m_httpOp == null || !m_httpOp.startWithStringCallback_noThrow(new OpCallback(), 30000)) {
            m_inProgress = false;
            throw new Exception("ERROR: ServerEventFetchOperation failed to start its request");
        }
    }

    private class OpCallback extends AsyncHttpClient.StringCallback {
        @Override
        public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
            if (!m_inProgress)
                return;
            try {
                if (ex != null)
                    throw ex;
                // A missing response counts as HTTP 0. Any code but 200 is a failure, and its body
                // is not parsed.
                if (response == null || response.code() != 200)
                    throw new Exception("HTTP " + (response != null ? response.code() : 0));
                m_handler.sendOpResult_noThrow(parseAnswer(m_serverId, result));
            }
            catch (Exception e) {
                // On any failure nothing reaches the handler, and inProgress turns false.
                m_inProgress = false;
                Log.w("LRM Error", "ServerEventFetchOperation: server " + m_serverId + ": " + e);
            }
        }
    }

    private final EventNotificationHandler m_handler;
    private final int m_serverId;
    private ServerHttpOperation m_httpOp = null;
    private volatile boolean m_inProgress = false;
}
