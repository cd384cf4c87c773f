/*
 * Exercises the preview and panic widgets against Robolectric's widget manager, a local camera
 * server that answers from JPEG files in a temporary folder, and the background service.
 * startWithConfiguredSlot writes an app config, a server with id 5 and a widget_slot_1.xml for
 * camera 3, starts the service, and creates one preview widget, which takes slot 1. The tests read
 * widget views back by id, wait with host.runUntil for a snapshot or an error text, and then check
 * image sizes, server request paths, taps and the slot bookkeeping in widget_ids.xml.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import cameraserver.CameraServer;

import com.cbcamerica.www.CORTROL.PanicWidgetProviderOEM;
import com.cbcamerica.www.CORTROL.PreviewWidgetProviderOEM;
import com.cbcamerica.www.CORTROL.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtSide;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The preview widgets and the panic widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * The shadow lets the tests create, bind and inspect widgets and read back their views without
     * a launcher.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
    private CameraServer server = null;

    @Before
    public void setUp() throws Exception {
        host.useNetwork(ConnectivityManager.TYPE_WIFI);
        QtSide.CALLS.clear();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        if (host.service != null)
            host.service.destroy();
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    private void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Writes a black JPEG of the given size into the server's root. The tests pair a file named
     * like 3-substream.jpg with the request /live/3/snapshot?stream=substream.
     */
    private void image(String name, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", dir.newFile(name));
    }

    /** A camera server, and the service running with a slot 1 showing its camera 3. */
    private int startWithConfiguredSlot(String appConfig) throws Exception {
        server = new CameraServer(0, dir.newFile("events.xml"), dir.getRoot(), "admin", "secret", false);
        write("appconfig.xml", appConfig);
        write("servers.xml", "<Servers><Server id=\"5\" host=\"127.0.0.1\" port=\"" + server.port() + "\" user=\"admin\" pass=\"secret\"/></Servers>");
        write("widget_slot_1.xml", "<WidgetSlot server=\"5\" camera=\"3\" title=\"Gate\"/>");
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
        host.runLoopers();
        // The widget is created after the service has started; the returned id is what the tests
        // read views by.
        return widgets.createWidget(PreviewWidgetProviderOEM.class, R.layout.preview_widget);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private ImageView image(int widgetId) {
        return widgets.getViewFor(widgetId).findViewById(R.id.preview_image);
    }

    private boolean showsSnapshot(int widgetId) {
        // Only the not_ready drawable counts as no snapshot, so a stale picture kept after a
        // failure still counts as shown.
        return shadowOf(image(widgetId).getDrawable()).getCreatedFromResId() != R.drawable.not_ready;
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue(host.runUntil(condition));
    }

    @Test
    public void configuredSlotShowsScaledSnapshotTitleAndTimeAndOpensItsCamera() throws Exception {
        image("3-substream.jpg", 640, 480);
        int widgetId = startWithConfiguredSlot("<AppConfig timeFormat=\"12\"/>");
        runUntil(() -> showsSnapshot(widgetId));

        BitmapDrawable picture = (BitmapDrawable) image(widgetId).getDrawable();
        // A 640×480 frame becomes 256×192: both sides shrink by the same factor, 256/640 = 0.4,
        // which turns 480 into 192.
        assertEquals(256, picture.getBitmap().getWidth());
        assertEquals(192, picture.getBitmap().getHeight());
        assertEquals("Gate", text(widgetId, R.id.preview_title));
        // timeFormat="12" gives a time of the form hh:mm:ss followed by AM or PM.
        assertTrue(text(widgetId, R.id.preview_time).matches("\\d\\d:\\d\\d:\\d\\d (AM|PM)"));
        assertEquals("1", text(widgetId, R.id.preview_slot));
        assertEquals("/live/3/snapshot?stream=substream", server.requests.get(0));

        // The tap starts the activity with server 5 and camera 3, and the activity passes them on
        // as setSkipTarget(5, 3).
        widgets.getViewFor(widgetId).performClick();
        Intent tap = shadowOf(host.app).getNextStartedActivity();
        assertEquals(5, tap.getIntExtra("ServerId", 0));
        assertEquals(3, tap.getIntExtra("CameraId", 0));
        Robolectric.buildActivity(LRMActivity.class, tap).setup();
        assertTrue(QtSide.CALLS.contains("setSkipTarget(5, 3)"));
    }

    @Test
    public void mainStreamIsTheFallbackThenFailureThenResetShowNotReady() throws Exception {
        // Only the mainStream file exists, so the first request fails and the second asks for
        // mainStream. A 320×640 frame shrinks by 256/640 = 0.4, which turns 320 into 128.
        image("3-mainStream.jpg", 320, 640);
        int widgetId = startWithConfiguredSlot("<AppConfig/>");
        runUntil(() -> showsSnapshot(widgetId));
        assertEquals(128, ((BitmapDrawable) image(widgetId).getDrawable()).getBitmap().getWidth());
        assertTrue(server.requests.get(1).endsWith("stream=mainStream"));

        new File(dir.getRoot(), "3-mainStream.jpg").delete();
        // Advancing 60 minutes makes both alarms due. With the file deleted, the next fetch fails,
        // so the error text appears while the old picture stays.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        assertTrue(host.fireNextAlarm() && host.fireNextAlarm());
        runUntil(() -> text(widgetId, R.id.preview_error).equals("Failed to get frame"));
        assertTrue(showsSnapshot(widgetId));

        // Resetting slot 1 brings back not_ready and an empty error text. A REFRESH_WIDGET_CFG
        // then fetches again and fails, so the error returns while the picture stays not_ready.
        BroadcastReceiver.sendIntentWithIntegerExtra_noThrow(host.app, ServiceConstantsOEM.RESET_WIDGET_BROAD, ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 1);
        runUntil(() -> !showsSnapshot(widgetId));
        assertEquals(R.drawable.not_ready, shadowOf(image(widgetId).getDrawable()).getCreatedFromResId());
        assertEquals("", text(widgetId, R.id.preview_error));
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
        runUntil(() -> text(widgetId, R.id.preview_error).equals("Failed to get frame"));
        assertEquals(R.drawable.not_ready, shadowOf(image(widgetId).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unconfiguredSlotAndMobileDataRule() throws Exception {
        image("3-substream.jpg", 64, 48);
        host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        // With widgetMobileData="false" on a mobile network, the unconfigured widget shows its
        // error, and no snapshot request may reach the server within half a second. After the
        // config allows mobile data, the configured widget gets its snapshot.
        int configured = startWithConfiguredSlot("<AppConfig widgetMobileData=\"false\"/>");
        int unconfigured = widgets.createWidget(PreviewWidgetProviderOEM.class, R.layout.preview_widget);
        runUntil(() -> text(unconfigured, R.id.preview_error).equals("Slot not configured"));
        Thread.sleep(500);
        host.runLoopers();
        assertTrue(server.requests.isEmpty());

        write("appconfig.xml", "<AppConfig widgetMobileData=\"true\"/>");
        BroadcastReceiver.sendSimpleIntent_noThrow(host.app, ServiceConstantsOEM.REFRESH_APP_CFG_BROAD);
        runUntil(() -> showsSnapshot(configured));
    }

    @Test
    public void slotsAreTakenLowestFirstFreedOnDeleteRestoredAndZombiesDropped() throws Exception {
        // Three widgets created together take slots 1, 2 and 3 in creation order, and their
        // creation queues REFRESH_WIDGET_CFG and UPDATE_WIDGETS starts.
        int[] ids = widgets.createWidgets(PreviewWidgetProviderOEM.class, R.layout.preview_widget, 3);
        for (int i = 0; i < 3; ++i)
            assertEquals(String.valueOf(i + 1), text(ids[i], R.id.preview_slot));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
            started.add(intent.getAction());
        assertTrue(started.containsAll(Arrays.asList(ServiceConstantsOEM.REFRESH_WIDGET_CFG, ServiceConstantsOEM.UPDATE_WIDGETS)));

        write("widget_slot_2.xml", "<WidgetSlot server=\"5\" camera=\"3\" title=\"Gate\"/>");
        // Deleting the slot 2 widget removes its slot file, and the next widget reuses slot 2 as
        // the lowest free slot.
        new PreviewWidgetProviderOEM().onDeleted(host.app, new int[] {ids[1]});
        assertFalse(file("widget_slot_2.xml").exists());
        int added = widgets.createWidget(PreviewWidgetProviderOEM.class, R.layout.preview_widget);
        assertEquals("2", text(added, R.id.preview_slot));

        ComponentName provider = new ComponentName(host.app, PreviewWidgetProviderOEM.class);
        widgets.bindAppWidgetId(500, provider);
        // Restoring maps the old id ids[2] to the new id 500, so slot 3 now belongs to 500 and the
        // old id has no slot (-1).
        new PreviewWidgetProviderOEM().onRestored(host.app, new int[] {ids[2]}, new int[] {500});
        WidgetIdToSlotNumberMapping mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(host.app);
        assertEquals(500, mapping.getWidgetIdOfSlotNum_noThrow(3));
        assertEquals(-1, mapping.getSlotNumOfWidgetId_noThrow(ids[2]));

        // The hand-written file lists one live id and id 999, which the manager does not know.
        // onUpdate must drop 999, leaving slot 4 at 0, while slot 1 keeps its live widget.
        write("widget_ids.xml", "<WidgetIds><Widget id=\"" + ids[0] + "\" slot=\"1\"/><Widget id=\"999\" slot=\"4\"/></WidgetIds>");
        new PreviewWidgetProviderOEM().onUpdate(host.app, AppWidgetManager.getInstance(host.app), new int[] {ids[0]});
        mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(host.app);
        assertEquals(0, mapping.getWidgetIdOfSlotNum_noThrow(4));
        assertEquals(ids[0], mapping.getWidgetIdOfSlotNum_noThrow(1));
    }

    @Test
    public void panicWidgetShowsItsLabelAndItsTapSetsThePanicFlag() throws Exception {
        // Without panicstrings.xml the label is "Panic Button"; once STR_PANIC_NAME is written,
        // the next widget shows "Alarm!", and tapping it leads the activity to setPanicFlag(true).
        int plain = widgets.createWidget(PanicWidgetProviderOEM.class, R.layout.panic_widget);
        assertEquals("Panic Button", text(plain, R.id.panic_text));
        write("panicstrings.xml", "<Strings STR_PANIC_NAME=\"Alarm!\"/>");
        int named = widgets.createWidget(PanicWidgetProviderOEM.class, R.layout.panic_widget);
        assertEquals("Alarm!", text(named, R.id.panic_text));

        widgets.getViewFor(named).performClick();
        Robolectric.buildActivity(LRMActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        assertTrue(QtSide.CALLS.contains("setPanicFlag(true)"));
    }
}
