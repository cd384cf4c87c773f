/*
 * Drives the background service through broadcasts, alarms and restarts under Robolectric and
 * checks its foreground notification, alarm schedule, helper objects and saved state. The
 * configuration the service reads is written as files in the app's files directory before an
 * action is sent. send broadcasts an action through the receiver and runs the loopers. alarms maps
 * each scheduled alarm's action to its trigger time, and helper reads a private field of the
 * running service by reflection. tearDown destroys any service a test created.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.cbcamerica.www.CORTROL.BroadcastReceiverOEM;
import com.cbcamerica.www.CORTROL.ForegroundServiceOEM;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The background service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        if (host.service != null)
            host.service.destroy();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    private void send(String action) {
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, action);
        host.runLoopers();
    }

    /** Trigger times (elapsed ms) of the scheduled alarms, by action. */
    private Map<String, Long> alarms() {
        Map<String, Long> alarms = new HashMap<>();
        // The action comes from the intent saved in each alarm's PendingIntent; if two alarms
        // shared an action, the later one would overwrite the earlier one in the map.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.getTriggerAtMs());
        return alarms;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Object helper(String name) {
        // The field is read by name, so renaming m_eventNotificationService or
        // m_previewWidgetService breaks these tests only when they run.
        return ReflectionHelpers.getField(host.service.get(), name);
    }

    @Test
    public void bootStartsServiceWithLocalizedNotificationAlarmsAndHelpers() throws Exception {
        write("servicestrings.xml", "<Strings STR_BACKGROUND_SERVICE_ACTIVE=\"Dienst aktiv\"/>");
        write("appconfig.xml", "<AppConfig widgetIntervalMinutes=\"15\"/>");
        // The boot broadcast alone must start the service, with the title taken from
        // servicestrings.xml.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.runLoopers();

        assertEquals("Dienst aktiv", shadowOf(host.service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        long now = SystemClock.elapsedRealtime();
        // The clock does not advance by itself under Robolectric, so now still equals the start
        // time: the refresh alarm is due 60000 ms later, and the widget alarm is due 15 × 60000 ms
        // later because of widgetIntervalMinutes="15".
        assertEquals(now + 60000, (long) alarms().get(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD));
        assertEquals(now + 15 * 60000, (long) alarms().get(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD));
        assertNotNull(helper("m_eventNotificationService"));
        assertNotNull(helper("m_previewWidgetService"));

        write("servicestrings.xml", "<Strings STR_BACKGROUND_SERVICE_ACTIVE=\"Dienst läuft\"/>");
        send(ServiceConstantsOEM.REFRESH_STRINGS_BROAD);
        // Notification id 1 is the foreground one, and REFRESH_STRINGS must update it in place.
        assertEquals("Dienst läuft", notification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopClearsEverythingAndStaysStoppedAcrossRestarts() throws Exception {
        host.installLauncher();
        send(ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
        // The two alarms are the refresh tasks alarm and the widget update alarm.
        assertEquals(2, alarms().size());

        send(ServiceConstantsOEM.STOP_FOREGROUND_SERVICE_BROAD);
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(alarms().isEmpty());
        assertEquals(0, host.lastBadgeCount());
        assertNull(helper("m_eventNotificationService"));
        assertNull(helper("m_previewWidgetService"));
        // Stopping writes masterSwitch="false" to wantedstate.xml. The restarted instance below
        // reads it and stays off, with no foreground notification and no alarms, even after a
        // REFRESH_SERVER_CFG.
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "wantedstate.xml").toPath())).contains("masterSwitch=\"false\""));

        send(ServiceConstantsOEM.REFRESH_SERVER_CFG_BROAD);
        host.service.destroy();
        host.service = Robolectric.buildService(ForegroundServiceOEM.class).create();
        host.service.startCommand(0, 1);
        assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void flagFileKeepsServiceOffUntilDeleted() throws Exception {
        // An empty file is enough: the test relies only on the flag file existing.
        write("service_disabled.flag", "");
        send(ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
        // started through startForegroundService(): it goes foreground, then leaves it and stops
        assertEquals(1, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

        new File(host.app.getFilesDir(), "service_disabled.flag").delete();
        // Once the flag file is gone, REFRESH_APP_CFG must bring the service fully up, with its
        // notification and both alarms.
        send(ServiceConstantsOEM.REFRESH_APP_CFG_BROAD);
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals(2, alarms().size());
    }

    @Test
    public void firedAlarmsRearmThemselves() {
        send(ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
        // With no appconfig.xml, the widget alarm uses a 60-minute interval (the 3600000 ms
        // checked below). Advancing 61 minutes makes both alarms due, and each one rearms relative
        // to the moment it fired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertTrue(host.fireNextAlarm());
        assertTrue(host.fireNextAlarm());
        long now = SystemClock.elapsedRealtime();
        assertEquals(now + 60000, (long) alarms().get(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD));
        assertEquals(now + 3600000, (long) alarms().get(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD));
    }

    @Test
    public void receiverMapsBroadActionsToPlainOnesWithExtras() {
        // The integer extra 4 must survive the trip through the receiver, and the start must be
        // addressed to ForegroundServiceOEM.
        BroadcastReceiver.sendIntentWithIntegerExtra_noThrow(host.app, ServiceConstantsOEM.RESET_WIDGET_BROAD, ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 4);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(ServiceConstantsOEM.RESET_WIDGET, started.getAction());
        assertEquals(4, started.getIntExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0));
        assertEquals(ForegroundServiceOEM.class.getName(), started.getComponent().getClassName());

        // An action without the _BROAD suffix is ignored by the receiver, so no service start is
        // queued.
        new BroadcastReceiverOEM().onReceive(host.app, new Intent(ServiceConstantsOEM.RESET_WIDGET));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
