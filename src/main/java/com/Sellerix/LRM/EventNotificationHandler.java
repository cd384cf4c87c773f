/*
 * Runs on one looper thread and owns the event-fetch state there: the app config, the server list
 * and a list of per-server fetchers. Numbered messages set reload flags and then call
 * refreshFetchers, which loads the saved fetchers once and reloads the configs as flagged. It then
 * drops the fetchers of servers no longer listed, adds fetchers for new servers and reconfigures
 * each one. Fetch results from another thread are posted here, so the fetcher list is only touched
 * from this handler's methods on its looper. After the stop message, later messages and results
 * are ignored.
 */
package com.Sellerix.LRM;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps one ServerEventFetcher per server, on the event thread. Messages (arg1): 1 the app config
 * changed, 2 the servers changed, 4 refresh the fetchers, 7 stop. The fetchers' events and ids
 * are kept in event_fetchers.xml across restarts, and the launcher badge shows their unread count.
 */
public class EventNotificationHandler extends Handler {

    static public EventNotificationHandler makeForLooperInContext_orNull_noThrow(EventNotificationService service, Looper looper, ForegroundService context) {
        try {
            return new EventNotificationHandler(service, looper, context);
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.makeForLooperInContext_orNull_noThrow: " + e);
            return null;
        }
    }

    /**
     * Called from the HTTP thread; the result is applied on the event thread.
     */
    public void sendOpResult_noThrow(final ServerEventFetchOperation.OpResult opResult) {
        try {
            post(() -> processOpResult_noThrow(opResult));
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.sendOpResult_noThrow: " + e);
        }
    }

    @Override
    public void handleMessage(Message message) {
        try {
            if (m_stopped)
                return;
            // Messages 1 and 2 only set a flag, then fall through to the same refresh as 4, so a
            // config change takes effect at once.
            int messageId = message.arg1;
            if (messageId == 1)
                m_needToReloadAppConfig = true;
            else if (messageId == 2)
                m_needToReloadServerConfig = true;
            else if (messageId == 7) {
                // Set before the fetchers stop, so results already posted are dropped. The state
                // is saved one last time only if it was ever loaded.
                m_stopped = true;
                if (m_fetchers != null) {
                    for (ServerEventFetcher fetcher : m_fetchers)
                        fetcher.stop_noThrow();
                    saveFetchers_noThrow();
                }
                return;
            }
            else if (messageId != 4) {
                Log.w("LRM Error", "EventNotificationHandler.handleMessage: unknown message: " + messageId);
                return;
            }
            refreshFetchers();
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.handleMessage: " + e);
        }
    }

    private EventNotificationHandler(EventNotificationService service, Looper looper, ForegroundService context) {
        super(looper);
        m_service = service;
        m_context = context;
    }

    /**
     * Without a readable app config the pessimistic one is used; without servers nothing runs.
     */
    private void refreshFetchers() {
        // The saved state is loaded lazily on the first refresh, not in the constructor.
        if (m_fetchers == null)
            loadFetchers();
        if (m_needToReloadAppConfig || m_appConfig == null) {
            m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_context);
            // A flagged reload always replaces the config, with the pessimistic one as fallback,
            // so the flag clears even when the file can't be read.
            if (m_appConfig == null)
                m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
            m_needToReloadAppConfig = false;
        }
        if (m_needToReloadServerConfig || m_servers == null) {
            Servers servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_context);
            // Returns before touching any fetcher and leaves the flag set, so the next refresh
            // reads the file again.
            if (servers == null)
                return;
            m_servers = servers;
            m_needToReloadServerConfig = false;
        }
        boolean changed = false;
        // The events of a server that is gone go with it.
        for (Iterator<ServerEventFetcher> it = m_fetchers.iterator(); it.hasNext(); ) {
            ServerEventFetcher fetcher = it.next();
            if (m_servers.findServerById_orNull_noThrow(fetcher.id()) == null) {
                fetcher.stop_noThrow();
                it.remove();
                changed = true;
            }
        }
        for (int i = 0; i < m_servers.count(); ++i) {
            Server server = m_servers.get(i);
            ServerEventFetcher fetcher = findFetcher(server.id());
            if (fetcher == null) {
                fetcher = ServerEventFetcher.makeForServer_orNull_noThrow(this, m_context, server.id());
                if (fetcher == null)
                    continue;
                m_fetchers.add(fetcher);
                changed = true;
            }
            fetcher.reconfigureAndRestartIfNeeded_noThrow(m_appConfig, server);
        }
        // The state is saved and the badge updated only when the list itself changed;
        // reconfiguring alone does neither.
        if (changed) {
            saveFetchers_noThrow();
            updateBadge_noThrow();
        }
    }

    private void processOpResult_noThrow(ServerEventFetchOperation.OpResult opResult) {
        try {
            ServerEventFetcher fetcher = findFetcher(opResult.serverId());
            // A result for a server whose fetcher was removed, or one arriving after stop, is
            // dropped.
            if (m_stopped || fetcher == null)
                return;
            fetcher.processResponse_noThrow(opResult);
            // Each processed result rewrites the whole state file and recounts the badge over all
            // fetchers.
            saveFetchers_noThrow();
            updateBadge_noThrow();
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.processOpResult_noThrow: " + e);
        }
    }

    private ServerEventFetcher findFetcher(int serverId) {
        if (m_fetchers != null) {
            for (ServerEventFetcher fetcher : m_fetchers) {
                if (fetcher.id() == serverId)
                    return fetcher;
            }
        }
        return null;
    }

    /**
     * A state file that can't be read is started over; the fetchers that parsed are kept.
     */
    private void loadFetchers() {
        m_fetchers = new ArrayList<ServerEventFetcher>();
        File file = new File(m_context.getFilesDir(), "event_fetchers.xml");
        if (!file.exists())
            return;
        try {
            XmlPullParser parser = XmlParserFactory.createForFile(file);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals("Fetcher")) {
                    ServerEventFetcher fetcher = ServerEventFetcher.makeFromXmlElement_orNull_noThrow(this, m_context, parser);
                    // Fetchers with an id of 0 or below are not kept, which matches the rule that
                    // a Server's id is above 0.
                    if (fetcher != null && fetcher.id() > 0)
                        m_fetchers.add(fetcher);
                }
            }
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.loadFetchers: " + e);
        }
        // Reached also when the file was only partly readable, so the badge shows the restored
        // unread count before any fetch completes.
        updateBadge_noThrow();
    }

    private void saveFetchers_noThrow() {
        try {
            XmlParserFactory.writeFile(new File(m_context.getFilesDir(), "event_fetchers.xml"), serializer -> {
                serializer.startTag("", "Fetchers");
                for (ServerEventFetcher fetcher : m_fetchers)
                    fetcher.save(serializer);
                serializer.endTag("", "Fetchers");
            });
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationHandler.saveFetchers_noThrow: " + e);
        }
    }

    private void updateBadge_noThrow() {
        // Sums the unread counts of all fetchers: for example, 2 and 3 give a badge of 5. With no
        // fetchers it sends 0.
        int unreadCount = 0;
        for (ServerEventFetcher fetcher : m_fetchers)
            unreadCount += fetcher.unreadEventCount();
        NumberBadge.setNumberBadgeValue_noThrow(unreadCount, m_context);
    }

    private EventNotificationService m_service = null;
    private ForegroundService m_context = null;
    private boolean m_needToReloadAppConfig = false;
    private boolean m_needToReloadServerConfig = false;
    private boolean m_stopped = false;
    private AppConfig m_appConfig = null;
    private Servers m_servers = null;
    private List<ServerEventFetcher> m_fetchers = null;
}
