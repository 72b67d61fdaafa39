/*
 * A YouTube player fragment that cues one video given at creation. newInstance stores the video id
 * under "url" and then starts player initialization, and the success callback reads that argument
 * back. Initialization failures are ignored.
 */
package com.brimevik.teachvil;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoFragment extends YouTubePlayerSupportFragment {

    /**
     * The argument is set before init runs, so the success listener can read it whenever
     * initialization completes.
     */
    public static VideoFragment newInstance(String url) {
        VideoFragment youTubePlayerFragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        youTubePlayerFragment.setArguments(args);
        youTubePlayerFragment.init();

        return youTubePlayerFragment;
    }

    private void init() {
        initialize("yourapikey", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // A restored player keeps its video, so it is cued only on a fresh start.
                if (!wasRestored) {
                    youTubePlayer.cueVideo(getArguments().getString("url"));
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });
    }
}
