/*
 * Stand-in for the YouTube Android Player API (see README, "Stand-ins"): no registry serves it, and
 * the YouTube app that it drives is a host program. Only the members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void cueVideo(String videoId);

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
