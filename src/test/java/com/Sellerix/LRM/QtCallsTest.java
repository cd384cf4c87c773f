/*
 * Calls the LRMActivity methods that the Qt side uses and checks their effects on the Robolectric
 * device, the background service, the Qt call log and a cast session. setUp builds the activity,
 * idles the main looper and drains every service start it queued, so that assertServiceGets sees
 * only the starts caused by a test; then it clears QtSide.CALLS. Device facts, permission
 * requests, config change notices, key routing and casting each have their own test.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtSide;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** What the Qt side calls, the keys, and casting. */
@RunWith(RobolectricTestRunner.class)
public class QtCallsTest {
    private final Host host = new Host();
    private LRMActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LRMActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The loop body is empty: each getNextStartedService call removes one queued start, and
        // the loop ends when none remain.
        while (shadowOf(host.app).getNextStartedService() != null)
            ;
        QtSide.CALLS.clear();
    }

    @Test
    @Config(qualifiers = "fr-rFR-xhdpi")
    public void deviceFacts() {
        String id = activity.getHardwareId();
        // Clearing the cached static id forces getHardwareId to obtain it again; getting the same
        // 36-character id shows that it stays stable across that reset.
        ReflectionHelpers.setStaticField(LRMActivity.class, "m_hardwareId", null);
        assertEquals(id, activity.getHardwareId());
        assertEquals(36, id.length());

        assertEquals("fr", activity.getSystemLanguage());
        assertEquals(2.0, activity.dpToPxRatio(), 0.001);
        assertEquals(2.0, activity.spToPxRatio(), 0.001);

        assertFalse(activity.isRunningOnTV());
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(activity.isRunningOnTV());

        host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(activity.isNonMobileDataConnectionActive());
        host.useNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(activity.isNonMobileDataConnectionActive());

        activity.scanMedia("/sdcard/DCIM/clip.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/clip.mp4"));
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissingWithoutRationale() {
        // Each method returns true when it asks for nothing. Storage is already granted, and
        // location has a rationale to show, so neither makes a request. Microphone is missing with
        // no rationale, so it returns false and requests RECORD_AUDIO.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.askForExternalStoragePermissionsIfNeeded());
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(activity.askForLocationPermissionsIfNeeded());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.askForMicrophonePermissionsIfNeeded());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Three request codes are answered, yet the log must hold exactly these two calls in this
        // order, so one of the three codes produces no Qt call.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(Arrays.asList("retryCameraDetection()", "reloadCurrentView()"), QtSide.CALLS);
    }

    /**
     * Idling the main looper lets the queued start happen before it is taken. A RESET_WIDGET start
     * must carry widget number 3, the slot that configChangesReachTheService passes.
     */
    private void assertServiceGets(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(action, started.getAction());
        if (action.equals(ServiceConstantsOEM.RESET_WIDGET))
            assertEquals(3, started.getIntExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0));
    }

    @Test
    public void configChangesReachTheService() {
        assertTrue(activity.onAppConfigChanged());
        assertServiceGets(ServiceConstantsOEM.REFRESH_APP_CFG);
        assertTrue(activity.onServerConfigChanged());
        assertServiceGets(ServiceConstantsOEM.REFRESH_SERVER_CFG);
        assertTrue(activity.onServiceStringsChanged());
        assertServiceGets(ServiceConstantsOEM.REFRESH_STRINGS);
        // A slot change queues two starts, RESET_WIDGET and then REFRESH_WIDGET_CFG, and they are
        // taken in that order.
        assertTrue(activity.onWidgetSlotConfigChanged(3));
        assertServiceGets(ServiceConstantsOEM.RESET_WIDGET);
        assertServiceGets(ServiceConstantsOEM.REFRESH_WIDGET_CFG);
    }

    @Test
    public void enterIsBackAndManagersTakeTheirKeysFirst() {
        // Enter is reported to Qt as keycode 4, DPAD_LEFT as button 2, play/pause as media key 85,
        // and A passes through as 29. Every down and up event must return true.
        int[] keys = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_A};
        for (int key : keys) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        assertEquals(Arrays.asList("onKeyDown(4)", "onKeyUp(4)", "buttonPressed(2)", "buttonReleased(2)",
                "mediaKeyPressed(85)", "mediaKeyReleased(85)", "onKeyDown(29)", "onKeyUp(29)"), QtSide.CALLS);
    }

    @Test
    public void castPlaysOnTheDeviceOnceItIsConnected() {
        activity.discoverRoutes();
        // Right after cast there is no current session; it only appears once the main looper
        // idles, and it then plays the given URL with the title and subtitle.
        activity.cast("cam7", "http://127.0.0.1:8080/live/7.m3u8", "Garage", "Home server");
        assertNull(CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession());

        shadowOf(Looper.getMainLooper()).idle();
        MediaInfo playing = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals("http://127.0.0.1:8080/live/7.m3u8", playing.getContentUrl());
        assertEquals("Garage", playing.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Home server", playing.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));

        // A second cast while connected replaces the media, which the new content id cam8
        // confirms.
        activity.cast("cam8", "http://127.0.0.1:8080/live/8.mp4", "Porch", "Home server");
        assertEquals("cam8", CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId());
    }
}
