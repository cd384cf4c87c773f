// Stand-in for Google Play services' Cast framework (needs Play services and a cast device):
// the session of the one cast device, and the listeners told when it starts.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mSession = null;

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.add((SessionManagerListener<CastSession>) listener);
    }

    public CastSession getCurrentCastSession() { return mSession; }

    void connectTheDevice() {
        mSession = new CastSession();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
            listener.onSessionStarted(mSession, "session-1");
    }
}
