/*
 * Fragment that plays a YouTube video in a player view and offers a heart toggle for marking the
 * entry as a favourite. onCreate copies the arguments into fields, and the rest of the fragment
 * reads those fields. The favourite flag lives in the "sharedPrefs" preferences under "favorites_"
 * plus ident. onPrepareOptionsMenu reads that flag to choose which heart to show, and
 * onOptionsItemSelected writes it and swaps the hearts directly. The menu saved in
 * onCreateOptionsMenu is what onOptionsItemSelected uses to reach both heart items.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class YoutubeFragment extends Fragment {

    /**
     * Part of the preference key, so entries with the same ident share one favourite flag; ident 7
     * uses "favorites_7".
     */
    private int ident;
    /**
     * When both this and is_loaded are false, neither heart is shown.
     */
    private boolean is_base;
    private boolean is_loaded;
    private String youtube_identifier;

    /**
     * Set in onCreateOptionsMenu; onOptionsItemSelected reads it without a null check, so the menu
     * must have been created first.
     */
    private Menu menu;

    private YouTubePlayerView youTubePlayerView;


    public YoutubeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults of 0, false, false and null, so both
        // hearts stay hidden.
        Bundle arguments = getArguments();
        if (arguments != null) {
            ident = arguments.getInt("ident");
            is_base = arguments.getBoolean("is_base");
            is_loaded = arguments.getBoolean("is_loaded");
            youtube_identifier = arguments.getString("youtube_identifier");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_youtube, container, false);

        // Without this call, the host never calls this fragment's options-menu callbacks, and the
        // hearts would never appear.
        setHasOptionsMenu(true);

        youTubePlayerView = view.findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets the player react to this fragment's
        // lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // loadVideo starts playback at 0 seconds as soon as the player is ready, rather
                // than only cueing the video.
                youTubePlayer.loadVideo(youtube_identifier, 0);
                Log.e("YUTUBE IDENT", youtube_identifier);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                Log.e("STATE", state.toString());
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                Log.e("ERROR", error.toString());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Inflates the shared main menu, whose search item is then hidden in onPrepareOptionsMenu.
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This uses the same preferences file and key format as onPrepareOptionsMenu, so both
        // methods agree on the favourite state. apply() saves the change asynchronously.
        SharedPreferences pref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
        MenuItem itemFull = menu.findItem(R.id.action_heart_full);

        // Tapping the empty heart stores true and shows the full heart. Tapping the full heart
        // removes the key, which then reads back as false, and shows the empty heart.
        switch (item.getItemId()) {
            case R.id.action_heart_empty:
                editor.putBoolean("favorites_" + ident, true);
                editor.apply();
                if (itemEmpty != null) {
                    itemEmpty.setVisible(false);
                }
                if (itemFull != null) {
                    itemFull.setVisible(true);
                }
                return true;
            case R.id.action_heart_full:
                editor.remove("favorites_" + ident);
                editor.apply();
                if (itemEmpty != null) {
                    itemEmpty.setVisible(true);
                }
                if (itemFull != null) {
                    itemFull.setVisible(false);
                }
                return true;
            default:
                // Items this fragment does not handle go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Called before the menu is shown, so the heart visibility always reflects the stored
        // flag.
        SharedPreferences pref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        boolean isFavorite = pref.getBoolean("favorites_" + ident, false);

        MenuItem action_search = menu.findItem(R.id.action_search);
        // findItem's result is used without a check, so the main menu must contain action_search.
        action_search.setVisible(false);

        // When neither flag is set, both hearts are hidden whatever the stored favourite value is.
        if (!is_base && !is_loaded) {
            MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
            if (itemEmpty != null) {
                itemEmpty.setVisible(false);
            }
            MenuItem itemFull = menu.findItem(R.id.action_heart_full);
            if (itemFull != null) {
                itemFull.setVisible(false);
            }
            return;
        }
        // A stored favourite shows the full heart; otherwise the empty heart is shown.
        if(isFavorite) {
            MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
            if (itemEmpty != null) {
                itemEmpty.setVisible(false);
            }
            MenuItem itemFull = menu.findItem(R.id.action_heart_full);
            if (itemFull != null) {
                itemFull.setVisible(true);
            }
        } else {
            MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
            if (itemEmpty != null) {
                itemEmpty.setVisible(true);
            }
            MenuItem itemFull = menu.findItem(R.id.action_heart_full);
            if (itemFull != null) {
                itemFull.setVisible(false);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player created in onCreateView once the fragment is destroyed.
        youTubePlayerView.release();
    }



}
