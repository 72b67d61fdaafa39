/*
 * Stand-in for the YouTube Android Player API (see README, "Stand-ins"): no registry serves it, and
 * the YouTube app that it drives is a host program. Only the members the app calls.
 */
package com.google.android.youtube.player;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * initialize() reports success at once with a plain player that logs (tag "YouTubePlayer") the
 * video it is asked to cue; nothing plays.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                Log.i("YouTubePlayer", "cueVideo " + videoId);
            }
        }, false);
    }
}
