package com.brimevik.teachvil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric, for the tests and the start launcher: creates the manifest's
 * providers, starts MainActivity, runs the main looper while background work finishes, and reads
 * what the screen shows.
 */
final class Host {
    /**
     * Holds static helpers only.
     */
    private Host() {
    }

    static MainActivity start() throws Exception {
        // Installed before the activity is built, so they exist from its first lifecycle call.
        Providers.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper (Picasso's batching and posted work included). */
    static void idle() {
        // Advances the paused looper's clock by 300 ms, running work posted with delays up to
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Measured in wall-clock time, because the AsyncTasks run on real threads. Each pass
        // sleeps 20 ms, then runs the posted main-thread work such as onPostExecute.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
        // One more pass runs work posted right after the condition turned true.
        idle();
    }

    /** Chooses an action-bar menu entry, as a tap on it does. */
    static void menu(MainActivity activity, int id) {
        // Flag 0 performs the item's action just as a tap on it does.
        toolbar(activity).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static MenuItem menuItem(MainActivity activity, int id) {
        return toolbar(activity).getMenu().findItem(id);
    }

    static void search(MainActivity activity, String query) {
        ((SearchView) menuItem(activity, R.id.action_search).getActionView()).setQuery(query, false);
        idle();
    }

    static void tap(MainActivity activity, String row) {
        row(activity, row).performClick();
        idle();
    }

    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(androidx.appcompat.R.id.action_bar);
    }

    /** The text of every row of the visible list, laid out at full height so no row is left off. */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A fixed 20000 px height makes the RecyclerView lay out every row, not only those on
        // screen. Rows past that height would be left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's text joins all its TextViews, each followed by a space: "Rabbit" and its
            // description give "Rabbit A paper rabbit in a few folds".
            rows.add(text(list.getChildAt(i)).trim());
        }
        return rows;
    }

    static View row(MainActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = rows(activity);
        // An unknown text gives index -1, and getChildAt returns null for it, so tapping a missing
        // row throws NullPointerException.
        return list.getChildAt(rows.indexOf(text));
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // Texts are collected depth-first; the trailing space separates them.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
