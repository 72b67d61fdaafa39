/*
 * Builds a multipart/form-data request body by hand over one HttpURLConnection opened in the
 * constructor. Each added part writes a boundary line, its headers and its content, and finish
 * writes the closing boundary and reads the reply. Calls must follow that order: the constructor,
 * any number of addFormField and addFilePart calls, then a single finish, because the output
 * stream is taken up front and finish closes it. Text goes through a PrintWriter in the given
 * charset, while image bytes go straight to the raw stream.
 */
package com.brimevik.teachvil;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends form fields and an image as a multipart/form-data POST request.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    /**
     * Every part starts with "--" plus this value, and the body ends with it followed by "--", so
     * it must not appear inside any part's content.
     */
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // setDoOutput(true) turns the request into a POST, and fetching the output stream
        // connects, so every header must be set before this line.
        outputStream = httpConn.getOutputStream();
        // Autoflush only acts on println, printf and format, not on append, so each method flushes
        // explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Sends the bitmap as a JPEG file part named fieldName.jpg.
     */
    public void addFilePart(String fieldName, Bitmap bitmap) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fieldName).append(".jpg\"").append(LINE_FEED);
        writer.append("Content-Type: image/jpeg").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The header text buffered in the writer must reach the stream before the raw JPEG bytes;
        // without this flush the image would land ahead of its own headers.
        writer.flush();

        // Compresses at JPEG quality 90 straight into the connection's stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();

        // The CRLF after the binary data ends the part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request body and returns the server's answer.
     *
     * @throws IOException when the server answers with another status than 200
     */
    public String finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the whole body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the output stream, completing the request before the
        // response code is read.
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            try (InputStream in = httpConn.getInputStream()) {
                // Collects the raw bytes first and decodes them only at the end, so a multibyte
                // character split across two 1024-byte reads still decodes correctly.
                while ((count = in.read(buffer)) != -1) {
                    response.write(buffer, 0, count);
                }
            }
            return response.toString(charset);
        } finally {
            // Runs after both a successful read and the non-200 exception.
            httpConn.disconnect();
        }
    }
}
