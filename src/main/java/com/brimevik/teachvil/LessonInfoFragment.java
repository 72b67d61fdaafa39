/*
 * Shows the details of one lesson, chosen by the ident, is_base and is_loaded arguments. A bundled
 * or already downloaded lesson is read at once from a local JSON file by setLessonData. Otherwise
 * the fragment starts a DownloadItem task and hands itself to it as the listener. That task
 * reports through setProgress while running and through onItemDataDownloaded at the end, which
 * fills the views and records the lesson as loaded. The heart menu items store a per-lesson
 * favourite flag in shared preferences, and the two buttons open the steps or video screen with
 * the same three argument keys.
 */
package com.brimevik.teachvil;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class LessonInfoFragment extends Fragment implements View.OnClickListener, OnItemDataDownloadedListener {
    /**
     * Image alpha for a lesson that is not loaded yet; setProgress raises it linearly, so 0% gives
     * 100 and 100% gives 100 + 1.55 * 100 = 255, fully opaque.
     */
    private final int ALPHA_START = 100;

    private int ident;
    private boolean is_base;
    /**
     * Set to true by onItemDataDownloaded and written back into the arguments, so a later view for
     * this same fragment takes the loaded branch instead of downloading again.
     */
    private boolean is_loaded;

    private Item item;

    private ImageView imageView;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private TextView progressText;
    private View descriptionContainerView;

    private Button begin;
    private Button youtubeButton;

    /**
     * Created only on the download path and left null otherwise; onDetach cancels it when present.
     */
    private DownloadItem itemDownloader;
    /**
     * Layout height of the description container as inflated, captured before any animation
     * changes it; it is the base for the half, single or double height chosen in setLessonData.
     */
    private int descriptionContainerHeight;

    private Menu menu;

    public LessonInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get values from Arguments
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // A missing key yields 0.
            ident = arguments.getInt("ident", 0);
            is_base = arguments.getBoolean("is_base");
            is_loaded = arguments.getBoolean("is_loaded");

            Log.e("INFO", ""+ident + is_base + is_loaded);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lesson_info, container, false);

        this.imageView = rootView.findViewById(R.id.img);
        this.descriptionView = rootView.findViewById(R.id.description);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.progressText = rootView.findViewById(R.id.progress_text);
        this.descriptionContainerView = rootView.findViewById(R.id.descriptionContainer);
        this.begin = rootView.findViewById(R.id.begin);
        this.youtubeButton = rootView.findViewById(R.id.youtube_button);

        // Call for the Menu
        setHasOptionsMenu(true);

        // Read before setLessonData runs, because its animation overwrites the same layout height.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)descriptionContainerView.getLayoutParams();
        this.descriptionContainerHeight = layoutParams.height;

        // Bundled and downloaded lessons both have a local JSON file, so only the remaining case
        // needs the network.
        if (is_base || is_loaded) {
            // Lesson loaded or base
            setLessonData();
        }
        else {

            // Lesson not loaded
            // Change alpha and set part visibility
            this.imageView.setImageAlpha(ALPHA_START);
            // Progress widgets stay visible and the start button and description stay hidden until
            // onItemDataDownloaded calls setLessonData, which swaps them.
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressText.setVisibility(View.VISIBLE);
            this.begin.setVisibility(View.GONE);
            this.descriptionContainerView.setVisibility(View.GONE);

            // Check for internet connection
            if (!Utils.isOnline(getContext())) {
                // With no connection the download is never started, and popping the back stack
                // returns to the previous screen.
                Toast.makeText(getContext(), getResources().getText(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

                // Backward
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
            else
            {
                // Set ident image (behind progress bar)
                int identID = getResources().getIdentifier("i_" + ident + "_image", "drawable", getActivity().getPackageName());
                // getIdentifier returns 0 when no drawable named i_<ident>_image exists, and the
                // layout's own image then stays in place.
                if (identID > 0) {
                    this.imageView.setImageResource(identID);
                }

                // Do the downloading process
                itemDownloader = new DownloadItem("https://content.example/apps-data/lessons/zip/" + String.valueOf(ident) + ".zip", ident, this, getContext());
                // The task gets this fragment as its listener, which is how setProgress and
                // onItemDataDownloaded below are reached.
                itemDownloader.execute();

                // Set image view size
                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                float displayWidth = displayMetrics.widthPixels;
                ViewGroup.LayoutParams imageLayoutParams = this.imageView.getLayoutParams();
                Bitmap icon = ((BitmapDrawable)this.imageView.getDrawable()).getBitmap();
                imageLayoutParams.width = (int)displayWidth;
                // The image fills the screen width and keeps the bitmap's aspect ratio: for a 1080
                // px wide display and a 540 x 300 bitmap, 1080 / 540 = 2.0 and the height becomes
                // 600. The float division keeps the ratio from being truncated before multiplying.
                imageLayoutParams.height = (int)((displayWidth / icon.getWidth()) * icon.getHeight());
                this.imageView.setLayoutParams(imageLayoutParams);
            }
        }
        // Set listeners;
        begin.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);

        // Add banner Ad
        try {
            String appID = getResources().getString(R.string.admob_app_id);
            String bannerIdentifier = getResources().getString(R.string.banner_ad_identifier);

            // If Application ID existing
            if ((appID.length() > 0) && (bannerIdentifier.length() > 0)) {
                // The ad is requested only when both the app id and banner id resources are
                // non-empty; any failure is caught and logged so view creation still returns the
                // root view.
                AdView mAdView = rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
        catch (Exception e) {
            Log.e("Error:", e.getLocalizedMessage());
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*
        Button click event
     */
    @Override
    public void onClick(View src) {
        // Clicks are told apart by comparing the source with the stored button references.
        if (src == begin) {
            try {
                // Prepare the Bundle data
                Bundle args = new Bundle();
                // The same three keys this fragment received are passed on, so the next screen can
                // locate the lesson files in the same way.
                args.putInt("ident", ident);
                args.putBoolean("is_base", is_base);
                args.putBoolean("is_loaded", is_loaded);

                // Create the new Fragment
                StepsFragment fragment = new StepsFragment();
                fragment.setArguments(args);

                // Do the fragment switch
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Replacing and adding to the back stack lets the back button return to this
                // lesson info.
                fm.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (src == youtubeButton) {

            // Reads item, which only setLessonData assigns; the video button is made visible there
            // only when this identifier is non-empty.
            if (item.getYoutube_identifier().length() > 0) {

                try {
                    // Prepare the Bundle data
                    Bundle args = new Bundle();
                    args.putInt("ident", ident);
                    args.putBoolean("is_base", is_base);
                    args.putBoolean("is_loaded", is_loaded);
                    args.putString("youtube_identifier", item.getYoutube_identifier());

                    // Create the new Fragment
                    YoutubeFragment fragment = new YoutubeFragment();
                    fragment.setArguments(args);

                    // Do the fragment switch
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction()
                            .replace(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /*
        Activate Menu Options Icons
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Kept so onOptionsItemSelected can toggle both heart items, since it only receives the
        // tapped one.
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
        Menu Options Item selection event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sharedPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Either heart may be absent from the menu, hence the null checks below.
        MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
        MenuItem itemFull = menu.findItem(R.id.action_heart_full);

        switch (item.getItemId()) {
            // Marks the lesson as a favourite under the key favorites_<ident>, then hides the
            // empty heart and shows the full one.
            case R.id.action_heart_empty:

                // Add the favority item
                editor.putBoolean("favorites_"+ident, true);
                // apply writes the change in the background without blocking the click.
                editor.apply();
                if (itemEmpty != null) {
                    itemEmpty.setVisible(false);
                }
                if (itemFull != null) {
                    itemFull.setVisible(true);
                }

                return true;

            case R.id.action_heart_full:

                // Remove the favority item
                editor.remove("favorites_"+ident);
                // Removing the key, rather than storing false, still reads as not favourite
                // because onPrepareOptionsMenu defaults to false.
                editor.apply();
                if (itemEmpty != null) {
                    itemEmpty.setVisible(true);
                }
                if (itemFull != null) {
                    itemFull.setVisible(false);
                }

                return true;
        }
        // Other menu items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /*
        Menu Item preparation event
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        SharedPreferences sharedPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // Hide the Search Icon
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search has no use on this screen.
        searchItem.setVisible(false);

        // While the lesson downloads both hearts are hidden; onItemDataDownloaded invalidates the
        // menu so this method runs again and shows the right one.
        if ((!is_base) && (!is_loaded)) {

            // Lesson is loading
            MenuItem actionsItem = menu.findItem(R.id.action_heart_empty);
            if (actionsItem != null) {
                actionsItem.setVisible(false);
            }
            actionsItem = menu.findItem(R.id.action_heart_full);
            if (actionsItem != null) {
                actionsItem.setVisible(false);
            }
        }
        else {

            // Lesson is loaded. Get the favority status
            if (sharedPref.getBoolean("favorites_" + ident, false)) {
                // Stored favourite: only the full heart is shown, which a tap turns back into the
                // empty one.
                MenuItem actionsItem = menu.findItem(R.id.action_heart_empty);

                // Favority (full)
                if (actionsItem != null) {
                    actionsItem.setVisible(false);
                }
                actionsItem = menu.findItem(R.id.action_heart_full);
                if (actionsItem != null) {
                    actionsItem.setVisible(true);
                }
            }
            else {

                // Not favority (empty)
                MenuItem actionsItem = menu.findItem(R.id.action_heart_empty);
                if (actionsItem != null) {
                    actionsItem.setVisible(true);
                }
                actionsItem = menu.findItem(R.id.action_heart_full);
                if (actionsItem != null) {
                    actionsItem.setVisible(false);
                }
            }
        }
    }

    /*
        Set the Lesson Data
     */
    private void setLessonData() {

        Activity activity = this.getActivity();
        // Switches the screen from the progress state to the content state before the file is
        // read.
        this.progressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.GONE);
        this.begin.setVisibility(View.VISIBLE);
        this.descriptionContainerView.setVisibility(View.VISIBLE);

        JSONObject jsonObject = null;

        // Load the local JSON file and parce it
        try {
            InputStream fileInputStream;

            // Bundled lessons are read from the app assets, downloaded ones from the storage
            // directory given by Utils.getStoragePath.
            if (is_base) {
                String fileName = Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json";
                // Prefers the device language and falls back to English: ident 12 on a German
                // device tries 12_de.json and uses 12_en.json if the assets root lacks it.
                if (!Arrays.asList(activity.getAssets().list("")).contains(fileName)) {
                    fileName = Integer.toString(ident) + "_en.json";
                }
                fileInputStream = activity.getAssets().open(fileName);
            }
            else {
                File localJSONFile = new File(Utils.getStoragePath(activity), Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json");
                // Same fallback as for assets, checked on the file system instead.
                if (!localJSONFile.exists()) {
                    localJSONFile = new File(Utils.getStoragePath(activity), Integer.toString(ident) + "_en.json");
                }

                Log.e("FILENAME JSON 0", Integer.toString(ident) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json");
                fileInputStream = new FileInputStream(localJSONFile);
            }

            // Only the item object inside the parsed file is used; any failure to open or parse
            // leaves jsonObject null, and nothing below is filled.
            jsonObject = Utils.parseJSONFile(fileInputStream).getJSONObject("item");
            Log.e("JSON", jsonObject.toString());
        }
        catch (Exception e) {
            Log.e("JSON PARCE ERROR", e.getMessage());
        }

        if (jsonObject != null) {
            // Parce JSON data and show the lesson info

            this.progressBar.setVisibility(View.GONE);
            this.progressText.setVisibility(View.GONE);
            this.begin.setVisibility(View.VISIBLE);
            this.descriptionContainerView.setVisibility(View.VISIBLE);

            try {
                // getString and getInt throw when a key is missing, which jumps to the outer catch
                // and skips the title, image and description steps.
                item = new Item(jsonObject.getString("title"),
                        jsonObject.getString("steps_count"),
                        jsonObject.getInt("id"),
                        jsonObject.getInt("ident"),
                        jsonObject.getString("slug"),
                        jsonObject.getString("icon_url"));
                item.setYoutube_identifier(jsonObject.getString("video_key"));

                // Only a non-empty video key makes the video button visible.
                if (item.getYoutube_identifier().length() > 0) {
                    youtubeButton.setVisibility(View.VISIBLE);
                }

                // Fall back to .png when no icon extension is given
                try{
                    // getString throws when icon_extension is absent, and the catch supplies .png
                    // as the extension.
                    item.setFile_extension(jsonObject.getString("icon_extension"));
                } catch (Exception e){
                    item.setFile_extension(".png");
                }

                try {
                    // Any failure setting the action bar title is logged and does not stop the
                    // image and description steps.
                    AppCompatActivity mActivity = ((AppCompatActivity) getActivity());
                    ActionBar actionBar = mActivity.getSupportActionBar();
                    actionBar.setTitle(item.getName());
                }
                catch (Exception e) {
                    Log.e("TITLE", e.getLocalizedMessage());
                }

                try {
                    // Set image for loaded base lesson
                    if (is_base) {
                        // Bundled lessons take their image from a drawable resource, looked up by
                        // the ident read from the JSON.
                        int identID = getResources().getIdentifier("i_" + item.getIdent() + "_image", "drawable", getActivity().getPackageName());
                        if (identID > 0) {
                            this.imageView.setImageResource(identID);
                        }
                    }
                    else {

                        // Downloaded lessons keep their image as i_<ident>_image plus the stored
                        // extension in the storage directory, for example i_12_image.png.
                        String imageFileName = "i_" + String.valueOf(ident) + "_image" + item.getFile_extension();
                        File imageFile = new File(Utils.getStoragePath(getContext()), imageFileName);
                        Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        this.imageView.setImageBitmap(myBitmap);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Set image view size
                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                float displayWidth = displayMetrics.widthPixels;
                ViewGroup.LayoutParams imageLayoutParams = this.imageView.getLayoutParams();
                Bitmap icon = ((BitmapDrawable)this.imageView.getDrawable()).getBitmap();
                imageLayoutParams.width = (int)displayWidth;
                // Same width-filling, ratio-keeping size as in onCreateView, applied again because
                // the image may have changed.
                imageLayoutParams.height = (int)((displayWidth / icon.getWidth()) * icon.getHeight());
                this.imageView.setLayoutParams(imageLayoutParams);

                // Set description text
                int descriptionTextLength = item.getDescription().length();
                // Descriptions of three characters or fewer are treated as empty, and the
                // container is hidden.
                if (descriptionTextLength > 3) {
                    int newHeight;

                    this.descriptionView.setText(item.getDescription());
                    this.descriptionContainerView.setVisibility(View.VISIBLE);

                    // Length picks the target height from the inflated height: with a 200 px base,
                    // 500 characters give 400, 300 give 200 and 100 give 100.
                    if (descriptionTextLength > 400) {
                        newHeight = this.descriptionContainerHeight * 2;
                    }
                    else if (descriptionTextLength > 200) {
                        newHeight = this.descriptionContainerHeight;
                    }
                    else {
                        newHeight = this.descriptionContainerHeight / 2;
                    }

                    // Grows the container from 0 to the target height over 500 ms, writing each
                    // animated value into its layout height.
                    ValueAnimator anim = ValueAnimator.ofInt(0, newHeight);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                            int animatedValue = (int) valueAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = descriptionContainerView.getLayoutParams();
                            layoutParams.height = animatedValue;
                            descriptionContainerView.setLayoutParams(layoutParams);
                        }
                    });
                    anim.setDuration(500);
                    anim.start();
                }
                else {
                    this.descriptionView.setText("");
                    this.descriptionContainerView.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                Log.e("SET LESSON DATA", e.getLocalizedMessage());
            }
        }

    }

    /*
        AsyncTask event - download is finished
     */
    @Override
    public void onItemDataDownloaded(int ident) {

        // A positive ident marks success; 0 or below takes the error path.
        if (ident > 0) {
            Log.e("DATA IS", "DOWNLOADED SUCCESSFULL");
            is_loaded = true;

            Bundle arguments = this.getArguments();
            if (arguments != null) {
                // Writing into the arguments keeps the loaded state for a later view of this
                // fragment, which reads it from the arguments on creation.
                arguments.putBoolean("is_loaded", is_loaded);
            }

            // Set lesson data
            setLessonData();

            // Change alpha and mark item as loaded
            setItemDownloaded();

            // The hearts were hidden while downloading; prepare the menu again to offer them
            getActivity().invalidateOptionsMenu();
        }
        else {

            // Show error message and backward
            try {
                // On failure the user sees a message and is sent back, as in the offline case.
                Toast.makeText(this.getContext(), this.getContext().getResources().getText(R.string.download_item_error), Toast.LENGTH_SHORT).show();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
            catch (Exception e) {
                Log.e("DOWNLOAD ERROR", e.getLocalizedMessage());
            }
        }
    }

    /*
        AsyncTask event - set progress
     */
    @Override
    public void setProgress(int progress) {

        // Change image alpha depending on % of progress
        this.imageView.setImageAlpha((int)(ALPHA_START + 1.55f * progress));

        // Set progress data
        String progressTextValue = this.getContext().getString(R.string.download_item_progress_text);
        // Shows the progress text followed by the percentage, such as "[42%]".
        this.progressText.setText(progressTextValue + " [" + progress + "%]");
        this.progressBar.setProgress(progress);
    }

    /*
        Change the item alpha and mark item as loaded
     */
    public void setItemDownloaded() {

        // Set the item status to loaded
        this.imageView.setImageAlpha(255);

        // Add the item as loaded
        SharedPreferences sharedPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Records the lesson as loaded under its ident as the key, for example key "12" with value
        // 12.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(String.valueOf(ident), ident);
        editor.apply();
    }

    /*
        Stop process of the item download if active
     */
    @Override
    public void onDetach() {
        // Cancelling on detach stops the download once the fragment has left its activity; the
        // argument true asks the task to interrupt its running work.
        super.onDetach();
        if (itemDownloader != null) {
            Log.e("ITEM DOWNLOAD CANCEL", "OK");
            itemDownloader.cancel(true);
        }
    }
}
