package com.brimevik.teachvil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Finds the file behind an image the user picked.
 */
class FileChooser {

    /**
     * @return the path of a file: Uri, the MediaStore DATA column of a content: Uri, or null
     */
    static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources skips close() for a null cursor, so a null result from query is
            // fine here.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // A missing DATA column throws, which the catch turns into a null result.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                Log.e("FILE CHOOSER", "" + e.getLocalizedMessage());
            }
        }
        return null;
    }
}
