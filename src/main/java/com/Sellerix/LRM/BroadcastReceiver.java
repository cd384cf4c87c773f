package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base of the OEM receiver. The senders post an explicit broadcast to that receiver, which starts
 * the background service with the plain form of the action.
 */
public abstract class BroadcastReceiver extends android.content.BroadcastReceiver {

    static public void sendSimpleIntent_noThrow(Context context, String action) {
        try {
            context.sendBroadcast(makeIntent(context, action));
        }
        catch (Exception e) {
            Log.w("LRM Error", "BroadcastReceiver.sendSimpleIntent_noThrow: " + e);
        }
    }

    static public void sendIntentWithIntegerExtra_noThrow(Context context, String action, String extraName, int extraValue) {
        try {
            Intent intent = makeIntent(context, action);
            intent.putExtra(extraName, extraValue);
            context.sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.w("LRM Error", "BroadcastReceiver.sendIntentWithIntegerExtra_noThrow: " + e);
        }
    }

    static private Intent makeIntent(Context context, String action) {
        Intent intent = new Intent(context, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        intent.setAction(action);
        return intent;
    }
}
