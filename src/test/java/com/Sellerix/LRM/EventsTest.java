/*
 * Runs the background service against a local camera server under Robolectric and checks event
 * polling end to end. setUp selects Wi-Fi, installs a launcher, and writes two events plus an app
 * config that forbids mobile data. startServer then writes servers.xml pointing at that server and
 * broadcasts the start action, after which each test waits with host.runUntil for popups, badge
 * counts or server requests. tearDown stops whichever server and service the test created. The
 * last test drives ServerEventFetcher directly with parsed answers, with no server involved.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cameraserver.CameraServer;

import com.cbcamerica.www.CORTROL.ForegroundServiceOEM;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** Event notifications from camera servers. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Holds the events file the server answers from and the root directory handed to CameraServer;
     * JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Stays null until startServer runs, so tearDown only stops a server that was actually
     * created.
     */
    private CameraServer server = null;
    private File events;

    @Before
    public void setUp() throws Exception {
        // Wi-Fi is chosen so that the appMobileData="false" config written below does not block
        // polling; mobileDataPollsOnlyWhenAppConfigAllows switches to mobile before starting.
        host.useNetwork(ConnectivityManager.TYPE_WIFI);
        host.installLauncher();
        events = dir.newFile("events.xml");
        // e2 has the later time and carries gotoArchive, so it is the event the first popup must
        // show.
        writeEvents("<Event id=\"e1\" time=\"1700000001\" camera=\"4\" text=\"Gate\"/>"
                + "<Event id=\"e2\" time=\"1700000002\" camera=\"5\" text=\"Door\" gotoArchive=\"true\"/>");
        write("appconfig.xml", "<AppConfig appMobileData=\"false\"/>");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        if (host.service != null)
            host.service.destroy();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    private void writeEvents(String elements) throws Exception {
        Files.write(events.toPath(), ("<Events>" + elements + "</Events>").getBytes("UTF-8"));
    }

    /**
     * Port 0 lets the server take a free port, which is then read back with server.port(). Server
     * 1 gets the given password and host name, and its whiteHashes holds the server certificate's
     * SHA-256 only when whiteListed is true. Server 2 points at the same port with cloud="true"
     * and no credentials.
     */
    private void startServer(boolean https, String pass, String hostName, boolean whiteListed) throws Exception {
        server = new CameraServer(0, events, dir.getRoot(), "admin", "secret", https);
        write("servers.xml", "<Servers><Server id=\"1\" host=\"" + hostName + "\" port=\"" + server.port() + "\" https=\"" + https
                + "\" user=\"admin\" pass=\"" + pass + "\" events=\"true\" whiteHashes=\"" + (whiteListed ? server.certificateSha256() : "") + "\"/>"
                + "<Server id=\"2\" host=\"127.0.0.1\" port=\"" + server.port() + "\" events=\"true\" cloud=\"true\"/></Servers>");
        // The _BROAD action goes through the receiver, which starts the service with the plain
        // action, just as the app itself does.
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
    }

    /**
     * Returns the single notification posted under EVENT_NOTIFICATION_ID, or null if there is
     * none; a later event replaces it, as the Yard check below relies on.
     */
    private Notification eventPopup() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(ServiceConstantsOEM.EVENT_NOTIFICATION_ID);
    }

    @Test
    public void newEventsPopUpAndSetBadgeAcrossRestarts() throws Exception {
        startServer(false, "secret", "127.0.0.1", false);
        // A badge count of 2 means that e1 and e2 were both counted as unread.
        assertTrue(host.runUntil(() -> eventPopup() != null && host.lastBadgeCount() == 2));
        Notification popup = eventPopup();
        assertEquals("Door", popup.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent exposes the intent wrapped by the PendingIntent, so the tap extras can be
        // checked without firing it.
        Intent tap = shadowOf(popup.contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("ServerId", 0));
        assertEquals("e2", tap.getStringExtra("EventId"));
        assertEquals(1700000002L, tap.getLongExtra("Time", 0));
        assertEquals(5, tap.getIntExtra("CameraId", 0));
        assertTrue(tap.getBooleanExtra("GotoArch", false));
        // The first poll sends empty lastFetched and lastRead values because nothing has been
        // stored yet.
        assertEquals("/events?lastFetched=&lastRead=", server.requests.get(0));

        // A new event, and one read elsewhere; the refresh alarm polls for what is newer only.
        writeEvents("<Event id=\"e1\" time=\"1\"/><Event id=\"e2\" time=\"2\"/><Event id=\"e3\" time=\"3\" text=\"Yard\"/><Read id=\"e1\"/>");
        // This fires the refresh alarm scheduled at start; its poll must carry lastFetched=e2, the
        // newest id seen so far.
        assertTrue(host.fireNextAlarm());
        assertTrue(host.runUntil(() -> "Yard".equals(eventPopup().extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
        // The badge stays at 2: e3 adds one unread event and the Read element for e1 removes one,
        // so 2 + 1 - 1 = 2.
        assertTrue(host.runUntil(() -> host.lastBadgeCount() == 2));
        assertEquals("/events?lastFetched=e2&lastRead=", server.requests.get(1));

        // A new service instance keeps the events and ids.
        host.service.destroy();
        // The new instance is built with the refresh alarm action and has no in-memory state, so
        // the lastFetched=e3 and lastRead=e1 in its first request must come from what the previous
        // instance saved.
        host.service = Robolectric.buildService(ForegroundServiceOEM.class, new Intent(ServiceConstantsOEM.REFRESH_TASKS_ALARM)).create();
        host.service.startCommand(0, 1);
        assertTrue(host.runUntil(() -> server.requests.size() == 3));
        assertEquals("/events?lastFetched=e3&lastRead=e1", server.requests.get(2));
        assertEquals(2, host.lastBadgeCount());
    }

    @Test
    public void wrongPasswordGivesNoEvents() throws Exception {
        startServer(false, "wrong", "127.0.0.1", false);
        // The refusal count must reach two and, after a one-second wait and another looper run,
        // still be two. No authorized request may reach the server and no popup may appear.
        assertTrue(host.runUntil(() -> server.refused.size() == 2));
        Thread.sleep(1000);
        host.runLoopers();
        assertEquals(2, server.refused.size());
        assertTrue(server.requests.isEmpty());
        assertEquals(null, eventPopup());
    }

    @Test
    public void httpsTrustsWhiteListedCertificateUnderAnotherName() throws Exception {
        // The server is reached as localhost while its certificate's SHA-256 is listed in
        // whiteHashes, so a popup shows that the listed hash was accepted.
        startServer(true, "secret", "localhost", true);
        assertTrue(host.runUntil(() -> eventPopup() != null));
    }

    @Test
    public void httpsRefusesUnknownSelfSignedCertificate() throws Exception {
        // Without a listed hash, nothing may reach the server within 1.5 seconds and no popup may
        // appear.
        startServer(true, "secret", "127.0.0.1", false);
        host.runUntil(() -> host.service != null);
        Thread.sleep(1500);
        host.runLoopers();
        assertTrue(server.requests.isEmpty());
        assertEquals(null, eventPopup());
    }

    @Test
    public void mobileDataPollsOnlyWhenAppConfigAllows() throws Exception {
        // With appMobileData="false" on a mobile network, no poll may happen. After appMobileData
        // is set to true and REFRESH_APP_CFG is sent, polling starts in the running service
        // without a restart.
        host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        startServer(false, "secret", "127.0.0.1", false);
        host.runUntil(() -> host.service != null);
        Thread.sleep(1000);
        host.runLoopers();
        assertTrue(server.requests.isEmpty());

        write("appconfig.xml", "<AppConfig appMobileData=\"true\"/>");
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, ServiceConstantsOEM.REFRESH_APP_CFG_BROAD);
        assertTrue(host.runUntil(() -> eventPopup() != null));
    }

    @Test
    public void storeDropsDuplicatesKeepsNewest100AndCountsReadIds() throws Exception {
        host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        // Only server id 1 is configured. The fetcher is never connected to a server; answers are
        // fed to it through processResponse_noThrow.
        ServerEventFetcher fetcher = ServerEventFetcher.makeForServer_orNull_noThrow(null, Robolectric.buildService(ForegroundServiceOEM.class).get(), 1);
        XmlPullParser serverElement = XmlParserFactory.createForString("<Server id=\"1\" host=\"h\" events=\"true\"/>");
        serverElement.next();
        fetcher.reconfigureAndRestartIfNeeded_noThrow(AppConfig.makePessimistic_orNull_noThrow(), new Server(serverElement));

        // The answer holds e1 through e105 plus a repeated e105. The store drops the duplicate and
        // keeps the newest 100 (e6 to e105), so lastFetchedId is e105.
        StringBuilder answer = new StringBuilder("<Events>");
        for (int i = 1; i <= 105; ++i)
            answer.append("<Event id=\"e" + i + "\" time=\"" + i + "\"/>");
        fetcher.processResponse_noThrow(ServerEventFetchOperation.parseAnswer(1, answer + "<Event id=\"e105\" time=\"105\"/></Events>"));
        assertEquals(100, fetcher.unreadEventCount());
        assertEquals("e105", fetcher.lastFetchedId());

        // e1 has already been evicted, so its Read changes nothing; e50 counts once despite
        // appearing twice, giving 100 - 1 = 99. lastReadId becomes e50.
        fetcher.processResponse_noThrow(ServerEventFetchOperation.parseAnswer(1, "<Events><Read id=\"e1\"/><Read id=\"e50\"/><Read id=\"e50\"/></Events>"));
        assertEquals(99, fetcher.unreadEventCount());
        assertEquals("e50", fetcher.lastReadId());

        StringWriter saved = new StringWriter();
        XmlSerializer serializer = android.util.Xml.newSerializer();
        serializer.setOutput(saved);
        fetcher.save(serializer);
        serializer.flush();
        // Splitting on "<Event " and subtracting one gives the number of saved events, 100. e5 was
        // evicted, and e50 is saved with default fields and unread="false".
        assertEquals(100, saved.toString().split("<Event ").length - 1);
        assertFalse(saved.toString().contains("\"e5\""));
        assertTrue(saved.toString().contains("id=\"e50\" time=\"50\" camera=\"0\" text=\"\" gotoArchive=\"false\" unread=\"false\""));
    }
}
