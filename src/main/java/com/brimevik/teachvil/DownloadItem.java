/*
 * Fetches a zip by HTTP GET from the constructor's URL, saves it as ident.zip in the storage
 * directory, unpacks it there and deletes the archive. Byte counts become percentage updates for a
 * weakly held listener, and isCancelled is checked before each read, before unpacking and before
 * each progress report. When the task ends uncancelled, the listener gets ident if download and
 * unpack both succeeded, or -1 for any failure.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadItem
        extends AsyncTask<String, Integer, Long> {


    /**
     * URL that doInBackground fetches; the strings passed to execute are not read.
     */
    private final String uri_details;
    /**
     * Names the saved archive and is sent back to the listener on success.
     */
    private int ident;
    /**
     * Held weakly so a pending download does not keep the listener alive; each use checks get()
     * for null.
     */
    private final WeakReference<OnItemDataDownloadedListener> listener;

    /**
     * Directory from Utils.getStoragePath that receives both the archive and its unpacked entries.
     */
    private File resultFile;

    /**
     * Bytes read so far; returned even after a failure, so it may be a partial count.
     */
    private Long total = 0L;
    /**
     * Set only after a complete, uncancelled download and unpack; it decides between ident and -1.
     */
    private boolean is_success = false;


    DownloadItem(String uri_details, int ident, OnItemDataDownloadedListener listener, Context context) {
        this.uri_details = uri_details;
        this.listener = new WeakReference<>(listener);
        this.resultFile = Utils.getStoragePath(context);
        this.ident = ident;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.e("PROGRESS", "" + values[0]);
        if (!isCancelled() && listener.get() != null) {
            listener.get().setProgress(values[0]);
        }
    }

    @Override
    protected Long doInBackground(String... params) {
        try {

            URL url = new URL(uri_details);


            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(false);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept-Charset", "UTF-8");
            c.setConnectTimeout(15000);
            c.connect();
            final int responseStatusCode = c.getResponseCode();


            // Any status other than 200 skips the body and leaves is_success false.
            if (!isCancelled() && responseStatusCode == HttpURLConnection.HTTP_OK) {
                // getHeaderField looks the name up in any case (servers send "Content-length" too)
                String sLength = c.getHeaderField("content-Length");
                long filesize = 0;

                if (sLength != null) {
                    // A non-numeric header throws here, and the download counts as failed.
                    filesize = Long.valueOf(sLength);
                    Log.e("LENGTH", "" + filesize);
                }

                InputStream in = new BufferedInputStream(c.getInputStream());
                if (!resultFile.exists()) {
                    resultFile.mkdirs();
                }
                OutputStream output = new FileOutputStream(new File(resultFile, ident + ".zip").getAbsolutePath());

                int count;
                byte[] buffer = new byte[1024];
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    total += count;
                    output.write(buffer, 0, count);
                    // For example, 512000 of 1024000 bytes gives 50.0, published as 50.
                    float percent = (float) total / filesize * 100;
                    // Without a length (a chunked reply) there is no percentage to show
                    if (filesize > 0)
                        publishProgress((int) (percent));
                }

                output.flush();
                output.close();

                in.close();

                // A cancelled download stops here, and the partial archive stays on disk.
                if (!isCancelled()) {
                    // Exceptions from unpacking skip is_success and reach the catch below.
                    unpackZip(resultFile.getAbsolutePath(), ident + ".zip");
                    is_success = true;
                }
            }

            c.disconnect();
        } catch (Exception e) {
            Log.e("ITEM DOWNLOAD ERROR!", e.getLocalizedMessage());
        }
        return total;
    }

    @Override
    protected void onPostExecute(Long result) {
        // AsyncTask skips this method after a cancel, so a cancelled task reports nothing to the
        // listener.
        if (listener.get() != null) {
            if (is_success) {
                listener.get().onItemDataDownloaded(ident);
            } else {
                listener.get().onItemDataDownloaded(-1);
            }
        }
    }


    /**
     * Writes every entry under path, keeping its relative path and overwriting existing files,
     * then deletes the archive; it returns true or throws.
     */
    private boolean unpackZip(String path, String zipName) throws Exception {
        FileInputStream fis = new FileInputStream(new File(path, zipName).getAbsolutePath());
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int count;
        // The trailing separator keeps a sibling such as items2 from passing the prefix test for
        // items.
        String basePath = new File(path).getCanonicalPath() + File.separator;


        while ((ze = zis.getNextEntry()) != null) {
            // zapis do souboru
            String filename = ze.getName();
            // skip entries that would end up outside the target directory
            if (!new File(path, filename).getCanonicalPath().startsWith(basePath)) {
                continue;
            }
            // Need to create directories if not exists, or
            // it will generate an Exception...
            if (ze.isDirectory()) {
                File fmd = new File(path, filename);
                fmd.mkdirs();
                continue;
            }

            // Archives need not hold entries for their folders
            new File(path, filename).getParentFile().mkdirs();
            FileOutputStream fout = new FileOutputStream(new File(path, filename).getAbsolutePath());

            while ((count = zis.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }

            fout.close();
            zis.closeEntry();
        }
        zis.close();
        File zip = new File(path, zipName);
        // Reached only after every entry is written; an earlier exception leaves the archive in
        // place.
        zip.delete();

        return true;
    }
}
