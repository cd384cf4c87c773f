// Stand-in for Google Play services' Cast framework (needs Play services and a cast device): the
// cast device's player. It reports what it was asked to play, and keeps it as its media.
package com.google.android.gms.cast.framework.media;

import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

public class RemoteMediaClient {
    private MediaInfo mMediaInfo = null;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        mMediaInfo = mediaInfo;
        MediaMetadata metadata = mediaInfo.getMetadata();
        Log.i("CastDevice", "playing " + mediaInfo.getContentUrl() + " (" + mediaInfo.getContentType() + ")"
                + (metadata != null ? ": " + metadata.getString(MediaMetadata.KEY_TITLE) + " / " + metadata.getString(MediaMetadata.KEY_SUBTITLE) : ""));
    }

    public MediaInfo getMediaInfo() { return mMediaInfo; }
}
