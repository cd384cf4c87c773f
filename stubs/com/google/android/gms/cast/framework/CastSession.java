// Stand-in for Google Play services' Cast framework (needs Play services and a cast device): a
// session with the one cast device, whose media client plays what it is given.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient mClient = new RemoteMediaClient();

    @Override
    public boolean isConnected() { return true; }
    public RemoteMediaClient getRemoteMediaClient() { return mClient; }
}
