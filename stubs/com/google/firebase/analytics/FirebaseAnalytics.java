// Stand-in for Firebase Analytics (a Google cloud service, not served here): getInstance only.
// The real SDK starts an analytics session for the app when it is first asked for; this one
// logs that session start instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance = null;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
            Log.i("FirebaseAnalytics", "session_start: " + context.getPackageName());
        }
        return sInstance;
    }
}
