/*
 * Handles one download per intent on the worker thread. It opens the connection with the caller's
 * Accept header, refuses the response if its MIME type is in UNACCEPTABLE_MIME_TYPES, then copies
 * the body into TO_PATH in 8 KB blocks. Every broadcast echoes FROM_URI, TO_PATH and AUTOPLAY so
 * the receiver can match it to its request. onDestroy, on the main thread, stops a running copy
 * through the volatile flag.
 */
package com.privinor.ostonepiece;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Started by AudioCacheService: fetches FROM_URI over HTTP into TO_PATH and reports DOWNLOADING,
 * then DOWNLOADED, ERROR or CANCELLED by broadcast.
 */
public class FileDownloader extends IntentService {

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running stops at its next block and reports CANCELLED.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.privinor.ostonepiece.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.privinor.ostonepiece.extra.AUTOPLAY", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privinor.ostonepiece.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.privinor.ostonepiece.extra.ACCEPT_HEADER"));
            // Throws for an HTTP error status.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // Parameters are cut off before comparing, so "text/html; charset=utf-8" is checked as
            // text/html; a missing Content-Type or a missing list never refuses.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " from " + fromUri);
            }
            // Sent only after the type check passes, and the output file opens only after it, so a
            // refused type reports ERROR without DOWNLOADING and leaves no file at TO_PATH.
            broadcast("com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, autoPlay, null);
            try (OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a destroy that comes before the first
                // block copies nothing.
                while (!destroyed && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            broadcast(destroyed ? "com.privinor.ostonepiece.FileDownloader.broadcast.CANCELLED"
                    : "com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoPlay, null);
        } catch (IOException ex) {
            // ex.toString() holds the exception class and message, so a refused type's message
            // names the type and the URI; a malformed URI also lands here as
            // MalformedURLException.
            broadcast("com.privinor.ostonepiece.FileDownloader.broadcast.ERROR", fromUri, toPath, autoPlay, ex.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", toPath);
        intent.putExtra("com.privinor.ostonepiece.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null) {
            intent.putExtra("com.privinor.ostonepiece.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
