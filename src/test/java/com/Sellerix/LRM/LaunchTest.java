/*
 * Launches LRMActivity under Robolectric with each kind of intent and checks, through the static
 * call log QtSide.CALLS, what it passes to the Qt side. setUp clears that log because it is static
 * and would otherwise carry calls from one test into the next. launch runs the activity through
 * setup and then runs the loopers, so that queued work such as service starts completes. A cold
 * start must log the target call and then skipBackToServersView(); a new intent to a running
 * activity must log the target call alone.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtSide;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch, and opening the app from each kind of intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        QtSide.CALLS.clear();
    }

    private LRMActivity launch(Intent intent) {
        // setClass redirects any of the test intents to LRMActivity while keeping its action, data
        // and extras.
        ActivityController<LRMActivity> controller = Robolectric.buildActivity(LRMActivity.class, intent.setClass(host.app, LRMActivity.class)).setup();
        host.runLoopers();
        return controller.get();
    }

    @Test
    public void launchStartsServiceAndHandsTokenToQt() {
        LRMActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL));
        // host.service is only filled in because the launch itself started the background service;
        // its foreground notification carries the default English title.
        Notification foreground = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Background service active", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, QtSide.CALLS.size());
        // Exactly one Qt call is expected: forwardCloudToken with "token-" followed by 36
        // characters made of digits, lowercase hex letters and dashes.
        assertTrue(QtSide.CALLS.get(0).matches("forwardCloudToken\\(token-[-0-9a-f]{36}\\)"));
    }

    /** Each kind of intent, and the call it must make on the Qt side. */
    private List<Object[]> intentKinds() {
        // All five keys are put as strings ("ev1", "true" or "7"). In the expected call, channel,
        // time and serverId appear as bare numbers and gotoArchive as a bare true, so the activity
        // must convert string extras according to each key.
        Intent push = new Intent();
        for (String key : Arrays.asList("eventId", "channel", "time", "gotoArchive", "serverId"))
            push.putExtra(key, key.equals("eventId") ? "ev1" : key.equals("gotoArchive") ? "true" : "7");
        // In the expected call, serverUrl, username and text appear in the form given there and
        // not as the raw extra values.
        push.putExtra("serverUrl", "https://a").putExtra("username", "bob").putExtra("text", "Motion");
        return Arrays.asList(
                new Object[] {push, "setCloudEvent({ \"eventId\": \"ev1\", \"channel\": 7, \"time\": 7, \"gotoArchive\": true, \"serverId\": 7"
                        + ", \"serverUrl\": \"aHR0cHM6Ly9h\", \"username\": \"Ym9i\", \"text\": \"TW90aW9u\" })"},
                new Object[] {new Intent().putExtra("WidgetClick", true).putExtra("ServerId", 3).putExtra("CameraId", 9), "setSkipTarget(3, 9)"},
                new Object[] {new Intent(Intent.ACTION_VIEW, Uri.parse("lrm://server4.archive/")), "setTargetArchive(server4.archive)"},
                new Object[] {new Intent().putExtra("NotificationClick", true).putExtra("ServerId", 2).putExtra("EventId", "e5")
                        .putExtra("Time", 1700000000L).putExtra("CameraId", 6).putExtra("GotoArch", true),
                        "setTargetEvent({ \"server\": 2, \"id\": \"e5\", \"time\": 1700000000, \"camera\": 6, \"gotoArchive\": true })"},
                new Object[] {new Intent().putExtra("PanicClick", true), "setPanicFlag(true)"});
    }

    @Test
    public void coldStartFromEachIntentSetsTargetThenSkipsToServers() {
        for (Object[] kind : intentKinds()) {
            QtSide.CALLS.clear();
            launch((Intent) kind[0]);
            List<String> calls = new ArrayList<>(QtSide.CALLS);
            // Token forwarding happens on every cold start whatever the intent is, so it is
            // removed before the exact comparison.
            calls.removeIf(call -> call.startsWith("forwardCloudToken"));
            assertEquals(Arrays.asList(kind[1], "skipBackToServersView()"), calls);
        }
    }

    @Test
    public void newIntentOfEachKindSetsTargetOnly() {
        ActivityController<LRMActivity> controller = Robolectric.buildActivity(LRMActivity.class).setup();
        host.runLoopers();
        for (Object[] kind : intentKinds()) {
            QtSide.CALLS.clear();
            // The activity is already running, so the expected list holds only the target call,
            // with no skipBackToServersView().
            controller.newIntent((Intent) kind[0]);
            assertEquals(Arrays.asList(kind[1]), QtSide.CALLS);
        }
    }
}
