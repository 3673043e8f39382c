/*
 * Fetches one URI per intent on the IntentService worker thread, writes the body to the given
 * path, and reports through broadcasts that carry FROM_URI and TO_PATH. The checks run in order:
 * the HTTP status must be 2xx, then the content type must not be in the optional unacceptable
 * list. Only after both does it send DOWNLOADING and write the file. Every failure sends ERROR
 * with a message and returns, so DOWNLOADED follows only a full copy or a file that already
 * existed and was kept.
 */
package com.braveza.love.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on its worker thread and reports DOWNLOADING, then
 * DOWNLOADED or ERROR, as broadcasts that AudioCacheService listens for.
 */
public class FileDownloader extends IntentService {
    /**
     * Optional value for the request's Accept header; no header is set when the extra is absent.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.braveza.love.songs.extra.ACCEPT_HEADER";
    /**
     * Holds lower case MIME types without parameters, because the response type is lower-cased and
     * trimmed before the lookup.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.braveza.love.songs.extra.UNACCEPTABLE_MIME_TYPES";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The AUTOPLAY flag is not used for the download itself; it is only copied onto the
        // DOWNLOADED broadcast.
        final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        final File file = new File(toPath);
        // Without OVERWRITE, a file already at the path is taken as the download.
        if (!file.exists() || intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // getResponseCode sends the request and reads the status line, so connection
                // failures surface here as IOException.
                final int code = connection.getResponseCode();
                // Integer division picks the status class: 404 / 100 is 4 and fails, 206 / 100 is
                // 2 and passes.
                if (code / 100 != 2) {
                    sendBroadcast(result("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "HTTP " + code + " " + connection.getResponseMessage()));
                    // The return still runs the finally block, so the connection is disconnected.
                    return;
                }
                // The type is compared without its parameters, so "text/html; charset=utf-8" is text/html.
                final String type = connection.getContentType();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // For example "Audio/MPEG ; q=1" splits to "Audio/MPEG ", then trims and
                // lower-cases to "audio/mpeg". A missing Content-Type header skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    sendBroadcast(result("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Unacceptable type " + type));
                    return;
                }
                // DOWNLOADING goes out only after both checks pass, so a rejected response never
                // shows a downloading state.
                sendBroadcast(result("DOWNLOADING", fromUri, toPath));
                // FileOutputStream truncates any existing file, which matters when OVERWRITE sent
                // us here.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
                }
            } catch (IOException ioe) {
                // A partial file is removed, because a later request without OVERWRITE would
                // otherwise treat whatever sits at the path as a finished download.
                file.delete();
                sendBroadcast(result("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, ioe.toString()));
                return;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached both after a copy and when an existing file was kept, so both cases look the
        // same to the receiver.
        sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay));
    }

    /**
     * The action is the fixed prefix plus the name, for example the prefix ending in broadcast.
     * followed by ERROR, and each result carries both the URI and the path so the receiver can
     * tell downloads apart.
     */
    private Intent result(final String name, final String fromUri, final String toPath) {
        final Intent intent = new Intent("com.braveza.love.songs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }
}
