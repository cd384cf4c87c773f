/*
 * Sends a live camera stream to a cast device through the cast framework's shared context. The
 * constructor registers this object as a session listener. cast() builds the media description
 * into a single pending slot, then plays it at once if a session is connected and otherwise leaves
 * it for onSessionStarted. playPendingMedia empties the slot before loading, so a request plays at
 * most once, and a newer cast() replaces one that hasn't played yet.
 */
package com.Sellerix.LRM;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Casts a camera stream to a cast device. Making one starts the search for devices; a stream
 * asked for before a device is connected is kept, and played once one connects.
 */
public class ChromeCast implements SessionManagerListener<CastSession> {

    public ChromeCast(Context context) {
        m_castContext = CastContext.getSharedInstance(context);
        m_castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
    }

    public void cast(Activity activity, String id, String url, String title, String serverTitle) {
        try {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, title);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, serverTitle);
            m_pendingMedia = new MediaInfo.Builder(id)
                    .setContentUrl(url)
                    .setContentType(url.contains(".m3u8") ? "application/x-mpegurl" : "video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setMetadata(metadata)
                    .build();
            CastSession session = m_castContext.getSessionManager().getCurrentCastSession();
            if (session != null && session.isConnected())
                playPendingMedia(session);
            else
                Log.w("LRM", "ChromeCast.cast: no device connected yet, " + id + " plays when one connects");
        }
        catch (Exception e) {
            Log.w("LRM Error", "ChromeCast.cast: " + e);
        }
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        playPendingMedia(session);
    }

    private void playPendingMedia(CastSession session) {
        MediaInfo media = m_pendingMedia;
        m_pendingMedia = null;
        // Loads with autoplay on, starting at position 0.
        if (media != null)
            session.getRemoteMediaClient().load(media, true, 0);
    }

    private CastContext m_castContext = null;
    private MediaInfo m_pendingMedia = null;
}
