// Stand-in for Google Play services' Cast framework (needs Play services and a cast device).
// It acts as a network with one cast device: the search starts with getSharedInstance, and the
// device is found and connected on the main thread's next turn, as when a user picks it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CastContext {
    private static CastContext sInstance = null;
    private final SessionManager mSessionManager = new SessionManager();
    private Context mAppContext = null;

    /** One per application, as the real one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
            sInstance = new CastContext();
            sInstance.mAppContext = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(sInstance.mSessionManager::connectTheDevice);
        }
        return sInstance;
    }

    public SessionManager getSessionManager() { return mSessionManager; }
}
