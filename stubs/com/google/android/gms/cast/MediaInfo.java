// Stand-in for Google Play services' Cast API (needs Play services and a cast device): the
// media description members that the app's ChromeCast uses.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private String mContentUrl;
    private String mContentType;
    /**
     * The stream type is kept but cannot be read back in this stub, unlike the public MediaInfo,
     * which offers getStreamType().
     */
    private int mStreamType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) { mContentId = contentId; }

    public String getContentId() { return mContentId; }
    public String getContentUrl() { return mContentUrl; }
    public String getContentType() { return mContentType; }
    public MediaMetadata getMetadata() { return mMetadata; }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) { mInfo = new MediaInfo(contentId); }
        public Builder setContentUrl(String url) { mInfo.mContentUrl = url; return this; }
        public Builder setContentType(String type) { mInfo.mContentType = type; return this; }
        public Builder setStreamType(int type) { mInfo.mStreamType = type; return this; }
        public Builder setMetadata(MediaMetadata metadata) { mInfo.mMetadata = metadata; return this; }
        public MediaInfo build() { return mInfo; }
    }
}
