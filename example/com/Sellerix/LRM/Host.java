package com.Sellerix.LRM;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cbcamerica.www.CORTROL.ForegroundServiceOEM;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's part, under Robolectric: it runs the main looper, hands the background service each
 * intent it was started with (one service instance, as the system keeps it until it stops itself), fires alarms, and
 * offers a launcher that shows badges and a Wi-Fi or mobile network.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<ForegroundServiceOEM> service = null;
    private int m_startId = 0;

    public void runLoopers() {
        for (int i = 0; i < 50; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy(); // the system ended it; this start makes a new one
                service = null;
            }
            if (service == null)
                service = Robolectric.buildService(ForegroundServiceOEM.class, intent).create();
            else
                service.withIntent(intent);
            service.startCommand(0, ++m_startId);
        }
    }

    /** Runs the loopers until the condition holds, for work on other threads; 15 s at most. */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; ++i, Thread.sleep(20)) {
            runLoopers();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Fires the next alarm, when there is one. */
    public boolean fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
            return false;
        alarms.fireAlarm(alarm);
        runLoopers();
        return true;
    }

    public void useNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A home screen app that receives badge counts. */
    public void installLauncher() {
        ComponentName home = new ComponentName("launcher.example", "launcher.example.Home");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("launcher.example", "launcher.example.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The last count a launcher was sent, or -1. */
    public int lastBadgeCount() {
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                count = intent.getIntExtra("badge_count", -1);
        }
        return count;
    }
}
