// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader, which can't be had here.
// setVideo keeps the id and reports it loaded (posted on the main looper); no image is fetched.
// release stops the reports.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

public class YouTubeThumbnailLoader {
    public enum ErrorReason { NETWORK_ERROR, INTERNAL_ERROR }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);
        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private String videoId;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) { this.view = view; }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener l) { listener = l; }

    public void setVideo(final String id) {
        videoId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onThumbnailLoaded(view, id);
            }
        });
    }

    public String getVideoId() { return videoId; }

    public void release() { listener = null; }
}
