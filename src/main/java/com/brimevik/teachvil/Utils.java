/*
 * Static helpers with no shared state: choosing a storage folder, reading JSON and turning it into
 * an Item with its Steps and Frames, rounding bitmap corners, choosing a bitmap sample size,
 * checking connectivity and permissions, and showing an alert on the UI thread. getStoragePath
 * depends on checkExternalMedia, so one storage-state check decides between external and internal
 * app folders. JSON methods either throw to the caller or, in createItemFromJSonObject, log and
 * return null, so callers must handle both styles. calculateInSampleSize only reads outWidth and
 * outHeight, so the options must already hold the image size, for example from a decode with
 * inJustDecodeBounds set.
 */
package com.brimevik.teachvil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Picks the app-specific external files folder when external storage is mounted, otherwise the
     * internal files folder; both are private to the app.
     */
    public static File getStoragePath(Context ctx)
    {
        return checkExternalMedia() ?
                ctx.getExternalFilesDir(null) :
                ctx.getFilesDir();
    }

    /**
     * Resolves the path of a database with the given name inside the app's database folder.
     */
    public static File getDBStoragePath(Context ctx, String folder)
    {
        return ctx.getDatabasePath(folder);
    }

    /**
     * Only MEDIA_MOUNTED, which means readable and writable, counts as available; a read-only
     * mount or removed media gives false.
     */
    public static boolean checkExternalMedia(){
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /**
     * The context must be an Activity, since the cast throws ClassCastException otherwise. The
     * message becomes the dialog's title, and the dialog has no body text.
     */
    public static void notificationAlertDialog(Context context, String message)
    {
        // The Runnable reads this call's own context and message, so a second call before the
        // first Runnable runs shows its own message in its own dialog.
        ((Activity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(message);
                // The single button only cancels the dialog, and nothing is reported back to the
                // caller.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
            }
        });
    }

    /**
     * A device that is still connecting counts as online. When there is no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks into a string and parses it only
     * after the stream is closed. The finally block closes the stream even when reading fails.
     * Read errors and malformed JSON both propagate as exceptions.
     */
    public static JSONObject parseJSONFile(InputStream inputStream) throws Exception {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        return new JSONObject(writer.toString());
    }

    /**
     * Throws on malformed text instead of returning null.
     */
    public static JSONObject parseJSONString(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the source and leaves the source unchanged.
     * The new bitmap starts fully transparent, so the corners outside the rounded rectangle stay
     * transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The corner radius is the pixels parameter. CLAMP shading keeps the image unscaled at its
        // own size inside the rectangle.
        canvas.drawRoundRect(new RectF(0,0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);

        return output;
    }

    /**
     * Expects an object with an "item" member holding title, text, id, ident, slug, video_key,
     * image, animation_interval and a steps array. Each step holds a frames array. Any missing
     * key, wrong type, or non-numeric animation_interval is logged and gives null, never a partly
     * filled Item.
     */
    public static Item createItemFromJSonObject(JSONObject object)
    {
        Item item = null;
        try {
            JSONObject object_item = object.getJSONObject("item");

            item = new Item(
                    object_item.getString("title"),
                    object_item.getString("text"),
                    object_item.getInt("id"),
                    object_item.getInt("ident"),
                    object_item.getString("slug"),
                    ""
            );

            item.setYoutube_identifier(object_item.getString("video_key"));
            item.setImage_url(object_item.getString("image"));
            // animation_interval is read as a string and then parsed, so the JSON value may be
            // quoted; a value such as "5" gives 5.
            item.setAnimation_interval(Integer.parseInt(object_item.getString("animation_interval")));

            JSONArray object_steps = object_item.getJSONArray("steps");

            for (int j = 0; j < object_steps.length(); j++) {
                JSONObject object_step = object_steps.getJSONObject(j);
                // frames_count is copied from the JSON as given and is not derived from the length
                // of the frames array below.
                Step step = new Step(
                        object_step.getInt("id"),
                        object_step.getInt("step_number"),
                        object_step.getString("text"),
                        object_step.getInt("sort_order"),
                        object_step.getInt("frames_count"));

                JSONArray object_frames = object_step.getJSONArray("frames");
                for (int k = 0; k < object_frames.length(); k++) {
                    JSONObject object_frame = object_frames.getJSONObject(k);
                    Frame frame = new Frame(
                            object_frame.getInt("id"),
                            object_frame.getInt("sort_order"),
                            object_frame.getString("image")
                    );
                    // Frames are added in array order, and steps are added in array order below;
                    // the sort_order values do not reorder them here.
                    step.addFrame(frame);
                }
                item.addStep(step);
            }
        } catch (Exception e) {
            Log.e("CREATE ITEM FROM JSON", e.getLocalizedMessage());
            return null;
        }
        return item;
    }

    /**
     * Returns the device's default language when it is one of the four listed, otherwise the first
     * entry; for example "fr" gives "en".
     */
    static String getLocaleString(Resources res)
    {
        List<String> availableLocales = Arrays.asList("en", "ru", "de", "es");
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if(availableLocales.contains(lang)) { return lang; }
        return availableLocales.get(0);
    }

    /**
     * Only builds a URI for a time-stamped file in the public Pictures folder and does not create
     * the file. Two calls within the same millisecond give the same name.
     */
    public static Uri generateFileUri() {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                                                "cache_pac_"
                                                + System.currentTimeMillis() +
                                                ".jpeg");

        return Uri.fromFile(file);
    }

    /**
     * Creates an "images" folder, with any missing parents, under the internal files folder when
     * it does not exist yet.
     */
    private static void createDirectory(Context context) {

        File folder = new File(context.getFilesDir() + "/" + "images");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
    }

    /**
     * Returns a power of two, at least 1, that keeps both sides at least the requested size.
     * Example: a 4000x3000 image for 1000x1000 gives 2, since 1500/2 = 750 is no longer above 1000.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than requested on either side keeps 1. Because the loop needs both
        // halves above the target, a 4000x500 image for 1000x1000 also keeps 1, since 250 is not
        // above 1000.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while both scaled dimensions are still larger
            // than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * From API 23 on, returns true only when camera, read-storage and write-storage are all
     * granted. Otherwise it starts a request and returns false, and the user's answer arrives
     * later through the activity's permission-result callback. Permissions are checked through ctx
     * but requested through activity.
     */
    public static  boolean isStoragePermissionGranted(Context ctx, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("ContentValues", "Permission is granted");
                return true;
            } else {
                Log.e("ContentValues", "Permission is revoked");
                // Request code 1 is the value the activity's onRequestPermissionsResult receives
                // for this request.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.e("ContentValues","Permission is granted");
            return true;
        }
    }
}
