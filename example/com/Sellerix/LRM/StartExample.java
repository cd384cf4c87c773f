/*
 * Runs the app's start as a Robolectric test. It sets a Wi-Fi network, builds the activity from a
 * launcher intent, takes it through setup and runs the loopers so the started service gets its
 * intents. It then prints each posted notification and each recorded Qt-side call, and asserts
 * nothing.
 */
package com.Sellerix.LRM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtSide;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher opens the app on a phone on Wi-Fi. Prints the notifications posted and
 * each call that the Qt side received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        host.useNetwork(ConnectivityManager.TYPE_WIFI);
        // Cleared first so the printout holds only the calls made during this start.
        QtSide.CALLS.clear();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, LRMActivity.class);
        Robolectric.buildActivity(LRMActivity.class, launcher).setup();
        host.runLoopers();

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " (channel " + n.getChannelId() + ")");
        for (String call : QtSide.CALLS)
            System.out.println("Qt side: " + call);
    }
}
