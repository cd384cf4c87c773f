// Stand-in for Google Play services' Cast framework (needs Play services and a cast device).
package com.google.android.gms.cast.framework;

public abstract class Session {
    public abstract boolean isConnected();
}
