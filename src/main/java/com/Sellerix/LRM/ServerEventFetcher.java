/*
 * Keeps one server's event history and runs at most one live ServerEventFetchOperation for it at a
 * time. Events are held in two TreeMaps that addEvent keeps in step: one maps event id to Event,
 * the other maps a unique time key to the event id, oldest first. An unread counter is kept in
 * step with both maps, and the history is trimmed to the oldest-first limit.
 * reconfigureAndRestartIfNeeded_noThrow starts, replaces or stops the operation as the config
 * changes, seeding it with the last fetched and last read ids. processResponse_noThrow consumes
 * the operation's result. save and the XML constructor round-trip the ids and events as a Fetcher
 * element with nested Event elements.
 */
package com.Sellerix.LRM;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ServerEventFetcher {
    /**
     * Limit on the number of entries in m_eventsList, enforced at the end of addEvent: adding a
     * 101st event drops the one with the smallest time key.
     */
    static private final int MAX_STORED_EVENTS_COUNT = 100;

    /**
     * Returns null instead of throwing; the int constructor only assigns fields.
     */
    static public ServerEventFetcher makeForServer_orNull_noThrow(EventNotificationHandler notifHandler, ForegroundService context, int id) {
        try {
            return new ServerEventFetcher(notifHandler, context, id);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.makeForServer_orNull_noThrow: " + e);
            return null;
        }
    }

    /**
     * The parser must be positioned on the Fetcher start tag. Any parse failure, including a child
     * Event that fails to parse, yields null rather than a partly loaded fetcher.
     */
    static public ServerEventFetcher makeFromXmlElement_orNull_noThrow(EventNotificationHandler notifHandler, ForegroundService context, XmlPullParser parser) {
        try {
            return new ServerEventFetcher(notifHandler, context, parser);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.makeFromXmlElement_orNull_noThrow: " + e);
            return null;
        }
    }

    public int id() { return m_id; }
    public String lastFetchedId() { return m_lastFetchedId; }
    public String lastReadId() { return m_lastReadId; }
    public int unreadEventCount() { return m_unreadEventCount; }

    /**
     * Nested dumps are indented four spaces past prefix2. They appear only while a config and
     * server are held, which is only after an operation was created with them.
     */
    public void dumpWithTagAndPrefix_noThrow(String tag, String prefix1, String prefix2) {
        try {
            Log.w(tag, prefix2 + prefix1 + " ServerEventFetcher:"
                    + "\n" + prefix2 + "    id:            " + id()
                    + "\n" + prefix2 + "    lastFetchedId: " + lastFetchedId()
                    + "\n" + prefix2 + "    lastReadId:    " + lastReadId()
                    + "\n" + prefix2 + "    liveFetchOp:   " + m_liveFetchOp
                    + "\n");
            if (m_appConfig != null)
                m_appConfig.dumpWithTagAndPrefix_noThrow(tag, "with:", prefix2 + "    ");
            if (m_server != null)
                m_server.dumpWithTagAndPrefix_noThrow(tag, "with:", prefix2 + "    ");
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.dumpWithTagAndPrefix_noThrow: " + e);
        }
    }

    /**
     * Events are written in ascending time-key order because m_eventsList is a TreeMap. Every id
     * in m_eventsList must also be in m_eventsMap, which addEvent and the trim loop maintain.
     * Attribute names must match those read by the XML constructor.
     */
    public void save(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "Fetcher");
        xmlSerializer.attribute("", "id", String.valueOf(m_id));
        xmlSerializer.attribute("", "lastFetchedEvent", m_lastFetchedId);
        xmlSerializer.attribute("", "lastReadEvent", m_lastReadId);
        for (Map.Entry<Long, String> entry : m_eventsList.entrySet()) {
            String eventId = entry.getValue();
            Event event = m_eventsMap.get(eventId);
            event.save(xmlSerializer);
        }
        xmlSerializer.endTag("", "Fetcher");
    }

    /**
     * On any exception the live operation is stopped so no half-configured operation is left
     * running, and false is returned.
     */
    public boolean reconfigureAndRestartIfNeeded_noThrow(AppConfig appConfig, Server server) {
        try {
            return reconfigureAndRestartIfNeeded(appConfig, server);
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.reconfigureAndRestartIfNeeded_noThrow: " + e);
            stop_noThrow();
            return false;
        }
    }

    /**
     * The fields are detached before stop is called, so the fetcher forgets the operation even if
     * its stop throws. With no live operation, m_appConfig and m_server are left as they are.
     */
    public void stop_noThrow() {
        try {
            if (m_liveFetchOp != null) {
                ServerEventFetchOperation fetchOp = m_liveFetchOp;
                m_liveFetchOp = null;
                m_appConfig = null;
                m_server = null;
                fetchOp.stop_noThrow();
            }
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.stop_noThrow: " + e);
        }
    }

    /**
     * Stopping and dropping the operation first means the next reconfigure call takes its "no op"
     * branch and starts a fresh fetch from the updated ids. This happens even when the config is
     * unchanged, because m_appConfig and m_server are not cleared here.
     */
    public void processResponse_noThrow(ServerEventFetchOperation.OpResult opResult) {
        try {
            if (m_liveFetchOp != null) {
                m_liveFetchOp.stop_noThrow();
                m_liveFetchOp = null;
            }
            // Only one popup is raised per response, for the last unread event in list order.
            Event lastUnreadEvent = null;
            for (int i = 0; i < opResult.fetchedEvents().size(); ++i) {
                Event event = opResult.fetchedEvents().get(i);
                if (event == null)
                    continue;
                addEvent(event);
                // Advances to the last non-null event in list order, so the next operation resumes
                // after it.
                m_lastFetchedId = event.id();
                if (event.unread())
                    lastUnreadEvent = event;
            }
            if (lastUnreadEvent != null)
                NotificationPopup.popupNotificationForServerFromEvent_noThrow(m_server.id(), lastUnreadEvent, m_context);
            // Read ids are applied after fetched events are added, so an event fetched in this
            // same response can be marked read. m_lastReadId becomes the last entry even if
            // readEvent ignored it as unknown.
            for (int i = 0; i < opResult.readEvents().size(); ++i) {
                String eventId = opResult.readEvents().get(i);
                readEvent(eventId);
                m_lastReadId = eventId;
            }
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.processResponse_noThrow: " + e);
        }
    }

    private ServerEventFetcher(EventNotificationHandler notifHandler, ForegroundService context, int id) {
        m_handler = notifHandler;
        m_context = context;
        m_id = id;
    }

    /**
     * All three attributes must be present and the id must be positive. Otherwise the defaults
     * stay (id 0, empty ids), but the child elements are still read.
     */
    private ServerEventFetcher(EventNotificationHandler notifHandler, ForegroundService context, XmlPullParser parser) throws Exception, IOException, XmlPullParserException {
        m_handler = notifHandler;
        m_context = context;
        String idStr = parser.getAttributeValue(null, "id");
        String lastFetchedStr = parser.getAttributeValue(null, "lastFetchedEvent");
        String lastReadStr = parser.getAttributeValue(null, "lastReadEvent");
        if (idStr != null && lastFetchedStr != null && lastReadStr != null) {
            int id = Integer.parseInt(idStr);
            if (id > 0) {
                m_id = id;
                m_lastFetchedId = lastFetchedStr;
                m_lastReadId = lastReadStr;
            }
        }
        // Counts open non-Event elements below Fetcher. An end tag at depth 0 drives the count to
        // -1; that tag is Fetcher's own end, and the loop ends there. For example, in
        // <Fetcher><X></X></Fetcher>, X raises the count to 1, /X lowers it to 0, and /Fetcher
        // lowers it to -1. An Event nested inside another element is not recognized and only
        // raises the count.
        int hierarchyDepth = 0;
        int type = parser.next();
        while (true) {
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (hierarchyDepth == 0 && name.equals("Event")) {
                    Event event = Event.makeFromXmlElement_orNull_noThrow(parser);
                    if (event == null)
                        throw new Exception("ERROR: Events failed to parse Event");
                    addEvent(event);
                }
                else
                    ++hierarchyDepth;
            }
            else if (type == XmlPullParser.END_TAG) {
                --hierarchyDepth;
                if (hierarchyDepth < 0)
                    break;
            }
            type = parser.next();
        }
    }

    private boolean reconfigureAndRestartIfNeeded(AppConfig appConfig, Server server) {
        // Fetching is wanted only with both objects present, events enabled and cloud disabled.
        boolean isInteresting = (appConfig != null && server != null && server.eventsEnabled() && !server.cloudEnabled());
        // After a stop, the held config and server are null, and comparing against null counts as
        // different, so needToUpdate becomes true.
        boolean needToUpdate = isInteresting && !(areSame_noThrow(appConfig, m_appConfig) && areSame_noThrow(server, m_server));
        if (isInteresting) {
            // A running operation with an unchanged config is left alone. An operation that has
            // finished is always replaced, even with the same config, which is how repeated calls
            // keep polling.
            if (m_liveFetchOp != null && m_liveFetchOp.inProgress()) {
                // op is in progress
                if (needToUpdate) {
                    // need to restart operation
                    ServerEventFetchOperation fetchOp = m_liveFetchOp;
                    m_liveFetchOp = null;
                    m_appConfig = null;
                    m_server = null;
                    fetchOp.stop_noThrow();
                    // The replacement starts from the current m_lastFetchedId and m_lastReadId. If
                    // creation fails, all three fields stay null, so the next call tries again.
                    fetchOp = ServerEventFetchOperation.make_orNull_noThrow(m_context, m_handler, appConfig, server, m_lastFetchedId, m_lastReadId);
                    if (fetchOp != null) {
                        m_liveFetchOp = fetchOp;
                        m_appConfig = appConfig;
                        m_server = server;
                    }
                }
            }
            else {
                // no op or op is not in progress
                if (m_liveFetchOp != null) {
                    m_liveFetchOp.stop_noThrow();
                    m_liveFetchOp = null;
                }
                ServerEventFetchOperation fetchOp = ServerEventFetchOperation.make_orNull_noThrow(m_context, m_handler, appConfig, server, m_lastFetchedId, m_lastReadId);
                if (fetchOp != null) {
                    m_liveFetchOp = fetchOp;
                    m_appConfig = appConfig;
                    m_server = server;
                }
            }
        }
        else {
            // op continuation is not needed
            if (m_liveFetchOp != null && m_liveFetchOp.inProgress()) {
                // op is in progress
                ServerEventFetchOperation fetchOp = m_liveFetchOp;
                m_liveFetchOp = null;
                m_appConfig = null;
                m_server = null;
                fetchOp.stop_noThrow();
            }
            else {
                // no op or op is not in progress
                if (m_liveFetchOp != null) {
                    m_liveFetchOp.stop_noThrow();
                    m_liveFetchOp = null;
                }
            }
        }
        // Always true; failures surface only as exceptions caught by the _noThrow wrapper.
        return true;
    }

    /**
     * A new id gets the first free time key at or after its time. For example, three events at
     * time 500 get keys 500, 501 and 502. A known id replaces the stored Event but keeps its
     * original key. The unread count moves from the old event's state to the new one.
     */
    private void addEvent(Event event) {
        String eventId = event.id();
        Event prevEvent = m_eventsMap.get(eventId);
        if (prevEvent == null) {
            long time = event.time();
            while (m_eventsList.get(time) != null)
                ++time;
            m_eventsMap.put(eventId, event);
            m_eventsList.put(time, eventId);
            if (event.unread())
                ++m_unreadEventCount;
        }
        else {
            // The greater-than-zero guards keep the counter from going negative.
            if (prevEvent.unread() && m_unreadEventCount > 0)
                --m_unreadEventCount;
            m_eventsMap.put(eventId, event);
            if (event.unread())
                ++m_unreadEventCount;
        }
        // The first entry of the TreeMap has the smallest time key, so the oldest events are
        // dropped until at most 100 remain. Each dropped unread event lowers the counter.
        for (;;) {
            if (m_eventsList.size() <= MAX_STORED_EVENTS_COUNT)
                break;
            Map.Entry<Long, String> firstEntry = m_eventsList.entrySet().iterator().next();
            Long firstKey = firstEntry.getKey();
            String firstId = firstEntry.getValue();
            Event oldEvent = m_eventsMap.get(firstId);
            if (oldEvent != null) {
                if (oldEvent.unread() && m_unreadEventCount > 0)
                    --m_unreadEventCount;
                m_eventsMap.remove(firstId);
            }
            m_eventsList.remove(firstKey);
        }
    }

    /**
     * Unknown and already-read ids are ignored, so the counter is never lowered twice for one
     * event.
     */
    private void readEvent(String eventId) {
        Event event = m_eventsMap.get(eventId);
        if (event == null || !event.unread())
            return;
        event.markRead();
        if (m_unreadEventCount > 0)
            --m_unreadEventCount;
    }

    /**
     * Only the mobile-data setting is compared. A null on either side counts as a change and
     * forces a restart.
     */
    private boolean areSame_noThrow(AppConfig config1, AppConfig config2) {
        if (config1 == null || config2 == null)
            return false;
        try {
            boolean mobileData1 = config1.appMobileDataAllowed();
            boolean mobileData2 = config2.appMobileDataAllowed();
            if (mobileData1 != mobileData2)
                return false;
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.areSame_noThrow(1): " + e);
            return false;
        }
        return true;
    }

    /**
     * An exception, such as a null host, counts as a change, so the operation is restarted.
     */
    private boolean areSame_noThrow(Server server1, Server server2) {
        if (server1 == null || server2 == null)
            return false;
        try {
            if (server1.port() != server2.port())
                return false;
            if (server1.https() != server2.https())
                return false;
            if (server1.eventsEnabled() != server2.eventsEnabled())
                return false;
            if (server1.cloudEnabled() != server2.cloudEnabled())
                return false;
            if (!server1.host().equals(server2.host()))
                return false;
            if (!server1.user().equals(server2.user()))
                return false;
            if (!server1.pass().equals(server2.pass()))
                return false;
            if (!server1.whiteHashes().equals(server2.whiteHashes()))
                return false;
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServerEventFetcher.areSame_noThrow(2): " + e);
            return false;
        }
        return true;
    }

    private EventNotificationHandler m_handler = null;
    private ForegroundService m_context = null;
    private int m_id = 0;
    private String m_lastFetchedId = "";
    private String m_lastReadId = "";
    /**
     * Time key to event id, ordered oldest first; keys are unique thanks to the bumping in
     * addEvent.
     */
    private Map<Long, String> m_eventsList = new TreeMap<Long, String>();
    private Map<String, Event> m_eventsMap = new TreeMap<String, Event>();
    private int m_unreadEventCount = 0;
    /**
     * m_appConfig and m_server hold the config the live operation was created with; they are
     * compared on each reconfigure call.
     */
    private ServerEventFetchOperation m_liveFetchOp = null;
    private AppConfig m_appConfig = null;
    private Server m_server = null;
}
