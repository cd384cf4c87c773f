package com.cbcamerica.www.CORTROL;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Sellerix.LRM.BroadcastReceiver;
import com.Sellerix.LRM.ForegroundService;

/**
 * Receives the *_BROAD actions (from the activity, the widgets and the alarms) and starts the
 * background service with the plain action and the same extras.
 */
public class BroadcastReceiverOEM extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null || !action.endsWith("_BROAD"))
                return;
            String plainAction = action.substring(0, action.length() - "_BROAD".length());
            ForegroundService.sendSimpleIntent_noThrow(context, plainAction, intent.getExtras());
        }
        catch (Exception e) {
            Log.w("LRM Error", "BroadcastReceiverOEM.onReceive: " + e);
        }
    }
}
