// Stand-in for Google Play services' Cast framework (needs Play services and a cast device):
// the listener member that the app's ChromeCast implements.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
    void onSessionStarted(T session, String sessionId);
}
