/*
 * Drives the whole app through MainActivity under Robolectric, with one test per user-facing job,
 * against a local server started before and stopped after each test. Each test starts a fresh
 * activity with Host.start, then acts through Host helpers that tap rows, choose menu entries or
 * type searches and run the main looper afterwards. The tests then check titles, row texts, view
 * visibility, toasts, started intents and shared preferences. Work on real background threads is
 * awaited with idleUntil. The private helpers at the end write favourites, read the app's
 * preferences file, click views, and collect frame names from the app's log.
 */
package com.brimevik.teachvil;

import static com.brimevik.teachvil.Host.idle;
import static com.brimevik.teachvil.Host.idleUntil;
import static com.brimevik.teachvil.Host.menu;
import static com.brimevik.teachvil.Host.menuItem;
import static com.brimevik.teachvil.Host.rows;
import static com.brimevik.teachvil.Host.search;
import static com.brimevik.teachvil.Host.tap;
import static com.brimevik.teachvil.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * One test a job (shared/PROJECT.md numbers them), through MainActivity as the app joins the
 * screens, with the content and user-API server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Replaced in every test, so no server state carries over from one test to the next.
     */
    private StandInServer server;

    // per test, not per class: the server's TLS must start in the test's own sandbox
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        // Stopping after each test lets the next test's server start afresh.
        server.stop();
    }

    private static final List<String> CATALOGUE = Arrays.asList("Animals", "Dog", "Cat", "Fox", "Rabbit", "Bear",
            "Mouse", "Horse", "Pig", "Birds", "Crane", "Swan", "Owl", "Duck", "Parrot", "Ad", "Eagle",
            "More apps", "Folding Animals", "Folding Birds", "Folding Basics", "Folding Sea Creatures");

    @Test
    public void j1_startShowsTheCatalogue() throws Exception {
        MainActivity activity = Host.start();
        // The catalogue screen shows the app name as its action-bar title.
        assertEquals("Teachvil", title(activity));
    }

    @Test
    public void j2_searchFiltersEachListAndAnEmptyQueryRestoresIt() throws Exception {
        MainActivity activity = Host.start();
        // Filtering ignores case ("ca" finds Cat) and keeps the category header above a matching
        // lesson.
        search(activity, "ca");
        assertEquals(Arrays.asList("Animals", "Cat"), rows(activity));
        search(activity, "");
        // An empty query brings back all 16 rows the catalogue lays out.
        assertEquals(16, rows(activity).size());

        // Ident 101 is Cat and 103 is Crane, as the heart tests below show, so favourites lists
        // each of them under its own header.
        favorite(activity, 101, 103);
        menu(activity, R.id.nav_favorites);
        search(activity, "cr");
        assertEquals(Arrays.asList("Birds", "Crane"), rows(activity));
        search(activity, "");
        assertEquals(Arrays.asList("Animals", "Cat", "Birds", "Crane"), rows(activity));

        menu(activity, R.id.nav_sections);
        // The sections are downloaded on a background thread, so the test waits until both rows
        // exist.
        idleUntil(() -> rows(activity).size() == 2);
        search(activity, "bir");
        // A section row reads as its title followed by its lesson count.
        assertEquals(Arrays.asList("Birds 2"), rows(activity));
        search(activity, "");
        tap(activity, "Animals 3");
        // Opening a section downloads its lessons, so the test waits again for three rows.
        idleUntil(() -> rows(activity).size() == 3);
        search(activity, "RAB");
        // Lesson rows join the name and description, and the upper-case query still matches.
        assertEquals(Arrays.asList("Rabbit A paper rabbit in a few folds"), rows(activity));
        search(activity, "");
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void j3_aPromotedAppOpensItsStoreLink() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Folding Birds");
        // A promoted app opens its store link through a view intent rather than a lesson screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.folding.birds", intent.getDataString());
    }

    @Test
    public void j4_lessonInfoOfABundledLessonAndItsHeart() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Cat");
        assertEquals("Cat", title(activity));
        // Cat is bundled with the app, so its start and video buttons show at once, with no
        // download.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.begin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_button).getVisibility());
        assertTrue(menuItem(activity, R.id.action_heart_empty).isVisible());
        assertFalse(menuItem(activity, R.id.action_heart_full).isVisible());

        // The empty heart writes favorites_101 as true; the full heart then removes the key
        // entirely rather than writing false, which is why contains is checked.
        menu(activity, R.id.action_heart_empty);
        assertTrue(prefs(activity).getBoolean("favorites_101", false));
        assertTrue(menuItem(activity, R.id.action_heart_full).isVisible());
        menu(activity, R.id.action_heart_full);
        assertFalse(prefs(activity).contains("favorites_101"));
        assertTrue(menuItem(activity, R.id.action_heart_empty).isVisible());

        // a lesson without a video key offers no video
        activity.getSupportFragmentManager().popBackStack();
        idle();
        tap(activity, "Dog");
        assertEquals("Dog", title(activity));
        // Dog has no video key, so its video button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_button).getVisibility());
    }

    @Test
    public void j5_downloadALessonNotOnTheDevice() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Fox");
        // Fox is not on the device, so tapping it starts a download; the start button appears only
        // once the download has finished.
        idleUntil(() -> activity.findViewById(R.id.begin).getVisibility() == View.VISIBLE);
        assertEquals("Fox", title(activity));
        assertEquals("Downloading [100%]", text(activity, R.id.progress_text));
        File storage = Utils.getStoragePath(activity);
        // The download leaves the lesson JSON, named by ident and language, plus frame images such
        // as i_201_2_2.png, and no zip remains in storage.
        assertTrue(new File(storage, "201_en.json").exists());
        assertTrue(new File(storage, "i_201_2_2.png").exists());
        assertFalse(new File(storage, "201.zip").exists());
        assertTrue(menuItem(activity, R.id.action_heart_empty).isVisible());

        // a lesson the server lacks: the error and back
        activity.getSupportFragmentManager().popBackStack();
        idle();
        tap(activity, "Rabbit");
        // Rabbit is missing on the server, so the download fails with a toast and the app returns
        // to the catalogue.
        idleUntil(() -> "The lesson could not be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Teachvil", title(activity));

        // offline: the toast and back
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, "Swan");
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Teachvil", title(activity));
    }

    @Test
    public void j6_stepPlayerAnimatesAndSteps() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Cat");
        click(activity, R.id.begin);
        // The step player opens on the first of Cat's three steps.
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        assertTrue(text(activity, R.id.description).startsWith("Fold the square in half"));
        // The player logs each frame it shows under the RESID tag; this waits until step 1's three
        // frames have played in order.
        idleUntil(() -> frames().size() == 3);
        assertEquals(Arrays.asList("i_101_1_1.png", "i_101_1_2.png", "i_101_1_3.png"), frames());
        menu(activity, R.id.action_heart_empty);
        assertTrue(prefs(activity).getBoolean("favorites_101", false));
        assertTrue(menuItem(activity, R.id.action_heart_full).isVisible());

        click(activity, R.id.next);
        assertEquals("2 of 3", text(activity, R.id.steps_counter));
        idleUntil(() -> frames().contains("i_101_2_3.png"));
        // The preview button steps back one step.
        click(activity, R.id.preview);
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("3 of 3", text(activity, R.id.steps_counter));
        // On the last step the next button gives way to rate and video buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.next).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rate_app).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_button).getVisibility());

        idleUntil(() -> frames().contains("i_101_3_3.png"));
        // Clearing the log means the first frame can only reappear through the replay.
        ShadowLog.clear();
        click(activity, R.id.replay);
        idleUntil(() -> frames().contains("i_101_3_1.png"));

        click(activity, R.id.preview);
        click(activity, R.id.preview);
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        click(activity, R.id.preview);
        // A press of preview on step 1 leaves the player for the lesson info screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.begin).getVisibility());
    }

    @Test
    public void j7_rateTheAppOpensTheStoreOrTheWeb() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Dog");
        click(activity, R.id.begin);
        // Dog's rate button is reached after a single next press.
        click(activity, R.id.next);
        click(activity, R.id.rate_app);
        assertEquals("market://details?id=com.brimevik.teachvil", shadowOf(activity).getNextStartedActivity().getDataString());

        // no store app: the web link
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.brimevik.teachvil"));
        // With activity checks on and only the web intent resolvable, the store intent fails to
        // start, and the app falls back to the web link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.rate_app);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void j8_lessonVideoLoadsTheLessonsVideo() throws Exception {
        MainActivity activity = Host.start();
        tap(activity, "Crane");
        click(activity, R.id.youtube_button);
        // The YouTube player view wraps a WebView; find digs it out of the view tree.
        android.webkit.WebView player = find(activity.findViewById(R.id.youtube_player_view), android.webkit.WebView.class);
        // No real player page loads under Robolectric, so the ready signal is sent by hand through
        // the library's bridge.
        new com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge(
                (com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge.YouTubePlayerBridgeCallbacks) player).sendReady();
        idle();
        // Once ready, the player loads Crane's video key from a start time of 0.
        assertEquals("javascript:loadVideo('Lm4nP8rS1tU',0.0)", shadowOf(player).getLastLoadedUrl());

        menu(activity, R.id.action_heart_empty);
        assertTrue(prefs(activity).getBoolean("favorites_103", false));
        assertTrue(menuItem(activity, R.id.action_heart_full).isVisible());
    }

    @Test
    public void j9_favouritesListsFavouriteLessonsOnTheDevice() throws Exception {
        MainActivity activity = Host.start();
        // Ident 201 is Fox, which this test never downloads, so only Dog and Crane appear, each
        // under its category header.
        favorite(activity, 102, 103, 201);
        menu(activity, R.id.nav_favorites);
        assertEquals(Arrays.asList("Animals", "Dog", "Birds", "Crane"), rows(activity));
        tap(activity, "Crane");
        assertEquals("Crane", title(activity));
    }

    @Test
    public void j10_sectionsAreListedFromTheServer() throws Exception {
        MainActivity activity = Host.start();
        menu(activity, R.id.nav_sections);
        idleUntil(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("Animals 3", "Birds 2"), rows(activity));
        tap(activity, "Birds 2");
        // Both the sections list and Birds' lessons have two rows, so the check on Swan tells the
        // section's lessons apart from the old list.
        idleUntil(() -> rows(activity).size() == 2 && rows(activity).get(0).startsWith("Swan"));
        assertEquals("Owl A paper owl in a few folds", rows(activity).get(1));
    }

    @Test
    public void j11_aSectionsLessonsMarkThoseOnTheDevice() throws Exception {
        MainActivity activity = Host.start();
        // An empty 204_en.json makes lesson 204, Bear, count as on the device while its content
        // stays unreadable.
        assertTrue(new File(Utils.getStoragePath(activity), "204_en.json").createNewFile());
        menu(activity, R.id.nav_sections);
        idleUntil(() -> rows(activity).size() == 2);
        tap(activity, "Animals 3");
        idleUntil(() -> rows(activity).size() == 3);
        assertEquals("Fox A paper fox in a few folds", rows(activity).get(0));
        assertEquals(255, ((ImageView) Host.row(activity, "Bear A paper bear in a few folds").findViewById(R.id.icon)).getImageAlpha());
        // Bear is drawn at full alpha and Fox faded to 100, the download list's value for a lesson
        // not on the device.
        assertEquals(100, ((ImageView) Host.row(activity, "Fox A paper fox in a few folds").findViewById(R.id.icon)).getImageAlpha());

        tap(activity, "Fox A paper fox in a few folds");
        idleUntil(() -> activity.findViewById(R.id.begin).getVisibility() == View.VISIBLE);
        assertEquals("Fox", title(activity));

        // a lesson whose file can't be read: the player says so and goes back
        activity.getSupportFragmentManager().popBackStack();
        idle();
        tap(activity, "Bear A paper bear in a few folds");
        // Bear's empty file cannot be parsed, so the player shows a toast and stays on the info
        // screen.
        click(activity, R.id.begin);
        assertEquals("The lesson could not be opened", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.begin).getVisibility());
    }

    @Test
    public void j12_profileUploadsTheUserOnce() throws Exception {
        MainActivity activity = Host.start();
        // Granting the permissions up front keeps the profile screen from asking for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(activity, R.id.nav_profile);
        TextInputEditText name = activity.findViewById(R.id.name);
        TextInputEditText email = activity.findViewById(R.id.email);

        // an empty field sends nothing
        email.setText("ann@example.com");
        click(activity, R.id.buttonUpload);
        // No dialog opening shows that the upload never began.
        assertNull(ShadowDialog.getLatestDialog());

        click(activity, R.id.buttonChoosePhoto);
        // Choosing a photo starts a chooser for a result; the test answers it with a 64 by 48 JPEG
        // written to the cache as a file Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertEquals(64, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());

        name.setText("Ann");
        click(activity, R.id.buttonUpload);
        // The upload runs on a background thread; the saved user id, name and image name come from
        // the server's reply.
        idleUntil(() -> prefs(activity).getInt("user_id", 0) > 0);
        assertEquals("Ann", prefs(activity).getString("name", null));
        assertEquals("1.jpg", prefs(activity).getString("image", null));

        click(activity, R.id.buttonUpload);
        // Once a user id is stored, a second upload is refused with a toast.
        assertEquals("You have uploaded image already.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j13_adsAreRequestedFromTheStandIn() throws Exception {
        Host.start();
        List<String> requests = new java.util.ArrayList<>();
        // The ads layer logs each request under the Ads tag with its kind as the first word, so
        // the order of kinds can be compared.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Ads")) {
            requests.add(log.msg.split(" ")[0]);
        }
        assertEquals(Arrays.asList("native", "banner", "interstitial"), requests);
    }

    @Test
    public void j14_videoFragmentCuesItsVideo() {
        // Creating the fragment is enough to cue its video, which the player logs under the
        // YouTubePlayer tag.
        VideoFragment.newInstance("Lm4nP8rS1tU");
        assertEquals("cueVideo Lm4nP8rS1tU", ShadowLog.getLogsForTag("YouTubePlayer").get(0).msg);
    }

    private static void favorite(MainActivity activity, int... idents) {
        for (int ident : idents) {
            // commit writes synchronously, so the favourites are stored before the next screen
            // reads them.
            prefs(activity).edit().putBoolean("favorites_" + ident, true).commit();
        }
    }

    private static android.content.SharedPreferences prefs(MainActivity activity) {
        // This is the preferences file the app itself writes favourites and the profile to.
        return activity.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        // Every click is followed by idle so posted UI work finishes before the test checks
        // anything.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The frames the step player has shown, from its own log. */
    private static List<String> frames() {
        List<String> frames = new java.util.ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("RESID")) {
            // The first word of each RESID message is the file name of the frame shown.
            frames.add(log.msg.split(" ")[0]);
        }
        return frames;
    }

    /**
     * Searches depth-first and returns the first view of the given type, or null when the tree
     * holds none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
