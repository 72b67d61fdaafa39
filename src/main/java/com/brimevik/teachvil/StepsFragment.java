/*
 * Plays one lesson step by step: each step shows a frame animation and a description, with buttons
 * to go back, go forward, replay, rate the app or open a video. The arguments supply ident,
 * is_base and is_loaded. onActivityCreated records the description container's layout height, then
 * setLessonData loads the lesson JSON into item and starts animateStepContent. onClick moves
 * item's step cursor and restarts the animation, whose Timer posts frame ticks to the UI thread;
 * onClick, the ticks and onDestroyView all share the timer field. A favorites flag per ident in
 * shared preferences drives the heart menu icons, and ads load only when their ids are configured.
 */
package com.brimevik.teachvil;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shows the steps of a lesson with their frame animation and description.
 */
public class StepsFragment extends Fragment implements View.OnClickListener {

    private ImageView imageView;
    private ImageButton previous_button;
    private ImageButton next_button;
    private ImageButton replay_button;
    private TextView counter;
    /**
     * The lesson parsed in setLessonData; it holds the step and frame cursors that onClick and the
     * timer ticks advance.
     */
    private Item item;
    private Button rate_app_button;

    private TextView descriptionView;
    private View descriptionContainerView;
    private Menu menu;

    private Activity activity;

    /**
     * The description box's declared layout height, read before any animation overwrites it; every
     * description animation target is based on it.
     */
    private int descriptionContainerHeight;


    /**
     * Lesson id from the arguments; it selects the lesson file and the favorites key.
     */
    private int ident;
    /**
     * True when the lesson's JSON and frames come from assets and drawables, false when they are
     * read from the storage path.
     */
    private boolean is_base;
    private boolean is_loaded;

    private Button youtube_button;

    /**
     * Bounds passed to calculateInSampleSize when decoding frames.
     */
    int maxWidth = 600;
    int maxHeight = 600;

    private InterstitialAd interstitial;

    private Handler handler;
    /**
     * Wait before the ad runnable runs once the last step is reached.
     */
    private long delay = 500; //milliseconds
    /**
     * Shows the interstitial on about half of the runs, decided by a coin flip. If no ad is loaded
     * yet it requests one instead, so nothing shows on that run.
     */
    private Runnable runnable = new Runnable(){
        public void run() {

            Random random = new Random();

            if(random.nextInt(2) == 1 && interstitial!= null) {

                if(interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);

                }
            }
        }
    };

    /**
     * Ticks the current step's animation. It is replaced on each animateStepContent call and
     * cancelled by onClick, by the end of the frames and by onDestroyView.
     */
    private Timer timer;

    public StepsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_steps_info, container, false);
        imageView = view.findViewById(R.id.img);
        descriptionView = view.findViewById(R.id.description);

        descriptionContainerView = view.findViewById(R.id.descriptionContainer);

        previous_button = view.findViewById(R.id.preview);
        next_button = view.findViewById(R.id.next);
        replay_button = view.findViewById(R.id.replay);
        rate_app_button = view.findViewById(R.id.rate_app);
        youtube_button = view.findViewById(R.id.youtube_button);
        counter = view.findViewById(R.id.steps_counter);

        previous_button.setOnClickListener(this);
        next_button.setOnClickListener(this);
        replay_button.setOnClickListener(this);
        rate_app_button.setOnClickListener(this);
        youtube_button.setOnClickListener(this);

        Bundle bundle = getArguments();
        // The caller must set arguments; a missing key reads as 0 or false.
        ident = bundle.getInt("ident");
        is_base = bundle.getBoolean("is_base");
        is_loaded = bundle.getBoolean("is_loaded");

        setHasOptionsMenu(true);

        try {
            String admob_app_id = getResources().getString(R.string.admob_app_id);
            String banner_ad_identifier = getResources().getString(R.string.banner_ad_identifier);

            // The banner is requested only when both ids are non-empty; otherwise the AdView stays
            // empty.
            if (admob_app_id.length() > 0 && banner_ad_identifier.length() > 0) {
                AdView mAdView = view.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        } catch (Exception ex) {
            Log.e("Error:", ex.getLocalizedMessage());
        }


        try {
            String admob_app_id = getResources().getString(R.string.admob_app_id);
            String interstitial_ad_identifier = getResources().getString(R.string.interstitial_ad_identifier);

            if (admob_app_id.length() > 0 && interstitial_ad_identifier.length() > 0) {

                // The interstitial likewise exists only when configured, which is why the runnable
                // and the listener check it for null.
                interstitial = new InterstitialAd(getContext());
                interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_identifier));

                interstitial.setAdListener(new InterstitialAdListener());

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }

        } catch (Exception ex) {
            Log.e("Error:", ex.getLocalizedMessage());
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Read here, once, because animateStepContent rewrites this same layout height while
        // animating; a later read would pick up an animated value.
        descriptionContainerHeight = ((ViewGroup.MarginLayoutParams) descriptionContainerView.getLayoutParams()).height;

        // Needs activity set above, since it sets the action bar title through it.
        setLessonData();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Kept so onOptionsItemSelected can switch the heart items, which relies on this method
        // having run first.
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SharedPreferences sp = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search action in the shared menu has no use on this screen.
        searchItem.setVisible(false);

        // A stored true shows the full heart; an absent key reads as false and shows the empty
        // heart.
        if (sp.getBoolean("favorites_" + ident, false)) {

            MenuItem heartItem = menu.findItem(R.id.action_heart_empty);
            if (heartItem != null)
                heartItem.setVisible(false);
            heartItem = menu.findItem(R.id.action_heart_full);
            if (heartItem != null)
                heartItem.setVisible(true);
        } else {

            MenuItem heartItem = menu.findItem(R.id.action_heart_empty);
            if (heartItem != null)
                heartItem.setVisible(true);

            heartItem = menu.findItem(R.id.action_heart_full);
            if (heartItem != null)
                heartItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sp = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
        MenuItem itemFull = menu.findItem(R.id.action_heart_full);

        switch (item.getItemId()) {

            case R.id.action_heart_empty:

                // Stored under "favorites_<ident>", for example "favorites_12".
                editor.putBoolean("favorites_" + ident, true);
                editor.apply();

                if (itemEmpty != null)
                    itemEmpty.setVisible(false);
                if (itemFull != null)
                    itemFull.setVisible(true);
                return true;

            case R.id.action_heart_full:

                // Removing the key reads the same as false through getBoolean's default.
                editor.remove("favorites_" + ident);
                editor.apply();

                if (itemEmpty != null)
                    itemEmpty.setVisible(true);
                if (itemFull != null)
                    itemFull.setVisible(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the lesson JSON for ident in the device language, falling back to English. For ident
     * 12 and language "de" it tries "12_de.json", then "12_en.json". Any failure, including a
     * missing fallback file, ends in the catch below.
     */
    private void setLessonData() {

        Context context = getActivity();

        descriptionContainerView.setVisibility(View.VISIBLE);


        try {
            InputStream inputStream;

            if (is_base) {
                String file_path = Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json";
                // Lists the assets root to check for the localized name before opening it.
                List<String> assets = Arrays.asList(context.getAssets().list(""));
                if (!assets.contains(file_path)) {
                    file_path = Integer.toString(ident) + "_en" + ".json";
                }
                inputStream = context.getAssets().open(file_path);
            } else {

                File file = new File(Utils.getStoragePath(context), Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json");
                File defaultFile = new File(Utils.getStoragePath(context), Integer.toString(ident) + "_" + "en" + ".json");

                // The localized file replaces the English default only when it exists; the English
                // file itself is not checked, so if it is missing FileInputStream throws.
                if (file.exists()) {
                    defaultFile = file;
                }
                inputStream = new FileInputStream(defaultFile);
            }

            JSONObject lessonObject = Utils.parseJSONFile(inputStream);
            item = Utils.createItemFromJSonObject(lessonObject);

            ((AppCompatActivity) this.activity).getSupportActionBar().setTitle(item.getName());

            animateStepContent();

            Log.e("JSON", lessonObject.toString());


        } catch (Exception ex) {
            Log.e("JSON PARCE ERROR", ex.getMessage());
            // Without its lesson the player cannot step: the user is told and taken back
            Toast.makeText(context, getResources().getText(R.string.lesson_open_error), Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }


    }

    /**
     * The timer is stopped first. Every branch then either restarts the animation below or leaves
     * it stopped: video, rate app, or leaving the screen.
     */
    @Override
    public void onClick(View v) {

        if (timer != null)
            timer.cancel();

        if (v == next_button) {

            item.increaseStep();

            // Reaching the last index, for example index 4 of 5 steps, hides Next and schedules
            // the ad runnable after delay.
            if (item.getCurrentStep() == item.stepsCount() - 1) {
                next_button.setVisibility(View.GONE);

                handler = new Handler();
                handler.postDelayed(runnable, delay);

            }




            // Once no further step remains, Next and Replay give way to the rate button, plus the
            // video button when the lesson has a video id.
            if (!item.hasNextStep()) {
                next_button.setVisibility(View.GONE);
                replay_button.setVisibility(View.GONE);
                rate_app_button.setVisibility(View.VISIBLE);

                if(item.getYoutube_identifier().length() > 0) {
                    youtube_button.setVisibility(View.VISIBLE);
                }
            }
        }

        if (v == previous_button) {

            // At step 0, Back leaves the player instead of moving.
            if (item.getCurrentStep() > 0) {
                item.decreaseStep();

                // Stepping back from the end restores the navigation buttons and hides the
                // end-of-lesson ones.
                if (item.hasNextStep()) {
                    next_button.setVisibility(View.VISIBLE);
                    replay_button.setVisibility(View.VISIBLE);
                    rate_app_button.setVisibility(View.GONE);
                    youtube_button.setVisibility(View.GONE);
                }
            } else {
                if (timer != null)
                    timer.cancel();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        if (v == youtube_button) {

            if(item.getYoutube_identifier().length() > 0) {
                try {

                    Bundle data = new Bundle();
                    // This lesson's own arguments travel with the video id into the next fragment.
                    data.putInt("ident", ident);
                    data.putBoolean("is_base", is_base);
                    data.putBoolean("is_loaded", is_loaded);
                    data.putString("youtube_identifier", item.getYoutube_identifier());
                    YoutubeFragment youtubeFragment = new YoutubeFragment();
                    youtubeFragment.setArguments(data);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, youtubeFragment).addToBackStack(null).commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // Returns before the restart below, so the animation stays stopped.
            return;
        }

        if (v == rate_app_button) {

            try {
                // Tries the store app first; if no activity can handle that, it opens the web
                // store page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getResources().getText(R.string.app_descriptor)));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getResources().getText(R.string.app_descriptor)));
                startActivity(intent);
            }
            return;
        }

        // Reached by Next, Previous and Replay: the step's animation restarts from frame 0.
        item.setCurrentFrame(0);
        animateStepContent();
    }

    /**
     * Shows the current step. It updates the counter, reveals and animates the description, and
     * starts a fixed-rate Timer that draws one frame every animation_interval milliseconds until
     * item has no current frame.
     */
    public void animateStepContent() {

        // The step index is 0-based, so index 2 of 5 shows "3 of 5".
        String currentStep = Integer.toString(item.getCurrentStep() + 1) + " of " + Integer.toString(item.stepsCount());

        counter.setText(currentStep);

        int descriptionSize = item.getCurrentStepObject().getDescription().length();


        // Descriptions of three characters or fewer hide the box entirely.
        if (descriptionSize > 3) {

            descriptionView.setText(item.getCurrentStepObject().getDescription());
            descriptionContainerView.setVisibility(View.VISIBLE);
            final ValueAnimator animator;
            // The target height grows with text length: over 400 characters it is twice the
            // declared height, over 200 the declared height, otherwise half. For example, 250
            // characters with a declared 300 px animates from 0 to 300 over 500 ms.
            if (descriptionSize > 400)
                animator = ValueAnimator.ofInt(0, descriptionContainerHeight * 2);
            else if (descriptionSize > 200)
                animator = ValueAnimator.ofInt(0, descriptionContainerHeight);
            else
                animator = ValueAnimator.ofInt(0, descriptionContainerHeight / 2);

            // Each animator frame writes the new height back through setLayoutParams so the
            // container lays out again.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = descriptionContainerView.getLayoutParams();
                    layoutParams.height = value;
                    descriptionContainerView.setLayoutParams(layoutParams);
                }
            });

            animator.setDuration(500);
            animator.start();
        } else {
            descriptionView.setText("");
            descriptionContainerView.setVisibility(View.GONE);
        }

        // A step without frames gets no timer, and the previous image stays shown.
        if (item.framesCount() > 0) {
            timer = new Timer();
            // Captured so each tick can tell whether it still belongs to the live timer.
            final Timer stepTimer = timer;



            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // Timer runs on a background thread, so views are touched only inside
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A tick posted before the step was restarted or closed is stale
                            if (stepTimer != timer)
                                return;
                            try {

                                if (item.hasCurrentFrame()) {
                                    Bitmap bitmap = null;

                                    Log.e("DELAY", String.valueOf(item.getAnimation_interval()));

                                    if (is_base) {

                                        // Bundled frames are drawables named after the frame file
                                        // without its extension; getIdentifier returns 0 when none
                                        // exists.
                                        int id = getResources().getIdentifier(item.getCurrentFrameFileNameWithoutExtension(), "drawable", activity.getPackageName());
                                        Log.e("RESID", item.getCurrentFrameFileName() + " // drawable" + id);
                                        if (id > 0) {
                                            bitmap = getResizedResourceBitmap(id);
                                        }

                                    } else {
                                        // Downloaded frames are files under the storage path,
                                        // looked up by their full name.
                                        File f = new File(Utils.getStoragePath(getContext()), item.getCurrentFrameFileName());
                                        if (f.exists()) {
                                            bitmap = getResizedFileBitmap(f.getAbsolutePath());
                                        }
                                    }

                                    // The frame moves on even when its bitmap is missing
                                    item.increaseFrame();

                                    if (bitmap != null)
                                        imageView.setImageBitmap(bitmap);

                                    // The image is stretched to screen width with its height kept
                                    // in proportion. A 540 x 300 bitmap on a 1080 px screen gets
                                    // height 1080 / 540 * 300 = 600; width is a float, so the
                                    // ratio is not truncated.
                                    DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
                                    float width = displaymetrics.widthPixels;
                                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                                    layoutParams.width = (int) (width);
                                    layoutParams.height = (int) ((width / (bitmap.getWidth()) * bitmap.getHeight()));

                                    Log.e("IMG SIZE", String.valueOf(bitmap.getWidth()) + " // " + String.valueOf(bitmap.getHeight()));
                                    imageView.setLayoutParams(layoutParams);


                                } else {

                                    // After the last frame the timer stops and is cleared, ending
                                    // the animation.
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                }

            }, 0, item.getAnimation_interval());        // 1000 = 1 second.
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For 2400 x 1800 against 600 x 600: at 1 the halves are 1200 x 900, so it doubles to 2; at 2
     * the height half is 450, below 600, so 2 is returned and decoding gives 1200 x 900. An image
     * already within bounds gets 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            while ((height / 2 / inSampleSize) >= reqHeight
                    && (width / 2 / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the bounds into options, the second decodes
     * pixels at the computed sample size, so a large file is not loaded at full size.
     */
    private Bitmap getResizedFileBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * The same two-pass decode, for a drawable resource.
     */
    private Bitmap getResizedResourceBitmap(int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;



        BitmapFactory.decodeResource(getResources(), resourceId, options);

        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), resourceId, options);
    }

    /**
     * Stops the frame ticks before the views they write to are destroyed.
     */
    @Override
    public void onDestroyView() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();

    }

    /**
     * Requests a new interstitial whenever one is closed, so the runnable has an ad ready for its
     * next show.
     */
    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdLoaded() {
        }


        @Override
        public void onAdClosed() {

            if(interstitial != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }

        }

    }
}
