/*
 * Robolectric tests that state the app's rules as assertions. They parse the bundled asset
 * 101_en.json into an Item and step through its steps and frames. They fetch a zip from a local
 * HttpServer through DownloadItem, check a bitmap sample size, and check the view types and spans
 * of MainActivity's catalogue grid. The tests share no state: each one parses the asset again or
 * builds its own objects.
 */
package com.brimevik.teachvil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: lesson parsing, stepping through steps and frames, unpacking a
 * download, and the catalogue grid's view types and spans.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Opens and parses the asset again on every call, so a test that edits the returned object, as
     * the missing-key case does, leaves the other tests unchanged.
     */
    private static JSONObject lessonJson() throws Exception {
        return Utils.parseJSONFile(RuntimeEnvironment.getApplication().getAssets().open("101_en.json"));
    }

    @Test
    public void lessonJsonBuildsStepsAndFramesInOrderOrNothing() throws Exception {
        // The expected names and numbers below are the values stored in 101_en.json.
        Item item = Utils.createItemFromJSonObject(lessonJson());
        assertEquals("Cat", item.getName());
        assertEquals(300, item.getAnimation_interval());
        assertEquals(3, item.stepsCount());
        assertEquals(2, item.getStep(1).getStep_number());
        assertEquals(3, item.getStep(1).framesCount());
        assertEquals(2, item.getStep(1).getFrame(1).getSort_order());
        // Steps and frames are indexed from zero, so index 1 is step number 2, and index 3 is one
        // past the three frames or steps. Such an index gives null instead of throwing.
        assertNull(item.getStep(1).getFrame(3));
        assertNull(item.getStep(3));

        JSONObject missingKey = lessonJson();
        // Removing only the item's video_key makes the whole parse return null rather than a
        // partly filled Item.
        missingKey.getJSONObject("item").remove("video_key");
        assertNull(Utils.createItemFromJSonObject(missingKey));
    }

    @Test
    public void stepsWrapForwardStopAtTheFirstAndNameTheirFrames() throws Exception {
        Item item = Utils.createItemFromJSonObject(lessonJson());
        // Going back from step 0 stays at 0, because stepping backward does not wrap.
        item.decreaseStep();
        assertEquals(0, item.getCurrentStep());
        item.increaseStep();
        item.increaseStep();
        // From step 0, two increments reach index 2, the last of three steps, so there is no next
        // step and one more increment wraps to 0.
        assertFalse(item.hasNextStep());
        item.increaseStep();
        assertEquals(0, item.getCurrentStep());

        item.setCurrentStep(1);
        item.setCurrentFrame(2);
        // Traced: step index 1 has step_number 2, and frame index 2 has sort order 3, which gives
        // i_101_2_3 with the default .png extension.
        assertEquals("i_101_2_3.png", item.getCurrentFrameFileName());
        assertEquals("i_101_2_3", item.getCurrentFrameFileNameWithoutExtension());
        item.increaseFrame();
        // Moving past the last frame leaves no current frame; it does not wrap to the first.
        assertFalse(item.hasCurrentFrame());

        // a loop over the frames reads each once, from the first
        item.setCurrentFrame(0);
        List<Integer> played = new ArrayList<>();
        // Nothing in this loop moves the frame, so it ends only because getCurrentFrameObject
        // advances to the next frame after returning one.
        while (item.hasCurrentFrame()) {
            played.add(item.getCurrentFrameObject().getSort_order());
        }
        assertEquals(java.util.Arrays.asList(1, 2, 3), played);

        // Step number 4 goes into the name (i_101_4_…). Appended after three steps, the step sits
        // at index 3.
        Step step = new Step(1, 4, "text", 1, 2);
        step.addFrame(new Frame(1, 1, "frames/a.jpg"));
        step.addFrame(new Frame(2, 2, "noextension"));
        item.addStep(step);
        item.setCurrentStep(3);
        item.setCurrentFrame(0);
        // The extension is taken from the frame's path, so frames/a.jpg keeps .jpg, while a path
        // with no extension falls back to .png.
        assertEquals("i_101_4_1.jpg", item.getCurrentFrameFileName());
        item.setCurrentFrame(1);
        assertEquals("i_101_4_2.png", item.getCurrentFrameFileName());
    }

    @Test
    public void downloadUnpacksOnlyEntriesInsideItsFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The ../escaped.txt entry would land in the storage folder's parent if it were
            // extracted as written.
            for (String name : new String[]{"7_en.json", "frames/7.png", "../escaped.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes());
                zip.closeEntry();
            }
        }
        byte[] body = bytes.toByteArray();
        // Port 0 makes the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.zip is served, so the later request for /8.zip gets a 404 from HttpServer.
        server.createContext("/7.zip", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String base = "http://localhost:" + server.getAddress().getPort();
            Listener ok = Listener.download(app, base + "/7.zip", 7);
            assertEquals(7, ok.result);
            assertEquals(100, (int) ok.progress.get(ok.progress.size() - 1));
            File storage = Utils.getStoragePath(app);
            assertTrue(new File(storage, "7_en.json").exists());
            assertTrue(new File(storage, "frames/7.png").exists());
            // The escaped entry must not be written, and the downloaded 7.zip must be removed once
            // it is unpacked.
            assertFalse(new File(storage.getParentFile(), "escaped.txt").exists());
            assertFalse(new File(storage, "7.zip").exists());

            // a failed download reports -1
            assertEquals(-1, Listener.download(app, base + "/8.zip", 8).result);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    /** Records what a DownloadItem reports. */
    private static class Listener implements OnItemDataDownloadedListener {
        /**
         * Zero means nothing has been reported yet, so download works only for a nonzero ident,
         * and a failure must report -1 for the wait to end.
         */
        int result;
        final List<Integer> progress = new ArrayList<>();

        static Listener download(Application app, String url, int ident) throws Exception {
            Listener listener = new Listener();
            new DownloadItem(url, ident, listener, app).execute();
            // DownloadItem reports through the listener later, so the waiting condition is that a
            // result has arrived.
            Host.idleUntil(() -> listener.result != 0);
            return listener;
        }

        @Override
        public void onItemDataDownloaded(int ident) {
            result = ident;
        }

        @Override
        public void setProgress(int value) {
            progress.add(value);
        }
    }

    @Test
    public void aPhotoIsSampledNoSmallerThanAsked() {
        android.graphics.BitmapFactory.Options photo = new android.graphics.BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        // Traced: a sample size of 2 gives 2000×1500, and both sides are at least 1000. A size of
        // 4 would give 1000×750, with a height below 1000, so 2 is the largest size that is not
        // smaller than asked.
        assertEquals(2, Utils.calculateInSampleSize(photo, 1000, 1000));
    }

    @Test
    public void gridGivesLessonsAndPromotedAppsOneColumnAndTheRestARow() throws Exception {
        MainActivity activity = Host.start();
        RecyclerView list = activity.findViewById(R.id.list);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // header, lesson, native-ad slot, promoted app (positions from the bundled catalogue)
        int[] positions = {0, 1, 15, 18};
        // The types are 1 for the header, 0 for a lesson, 3 for the ad slot and 2 for a promoted
        // app. A span of 2 fills the row, and lessons and promoted apps take 1.
        int[] types = {1, 0, 3, 2};
        int[] widths = {2, 1, 2, 1};
        for (int i = 0; i < positions.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(positions[i]));
            assertEquals(widths[i], spans.getSpanSize(positions[i]));
        }

        ArrayList<Object> withoutCategory = new ArrayList<>();
        withoutCategory.add(null);
        // A list whose only entry is null must still give a header at position 0.
        GridRecyclerViewAdapter grid = new GridRecyclerViewAdapter(activity, withoutCategory, null, 15, new ArrayList<>());
        assertEquals(GridRecyclerViewAdapter.TYPE_HEADER, grid.getItemViewType(0));
    }
}
