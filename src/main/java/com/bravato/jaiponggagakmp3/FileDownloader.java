/*
 * Downloads one file per request on the IntentService's worker thread and reports each stage by
 * local broadcast. A request gets DOWNLOADING, one PROGRESS per chunk read, then one of
 * DOWNLOADED, ERROR or CANCELLED; when it was cancelled before starting, only CANCELLED is sent.
 * Cancelling is a second start intent with action CANCEL and the same FROM_URI: onStartCommand
 * marks the uri at once on the main thread, and the queued or running download sees the mark.
 * Every broadcast echoes FROM_URI and AUDIO_CACHE_FILENAME so receivers can tell requests apart.
 */
package com.bravato.jaiponggagakmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time, and tells of it in local
 * broadcasts that carry FROM_URI and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService {

    /** Set on the main thread by onStartCommand and polled by the download on the worker thread. */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect here, on the main thread, while a download may be running.
        if (intent != null && "com.example.jaiponggagakmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // super queues the cancel intent like any other, and onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.example.jaiponggagakmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.jaiponggagakmp3.extra.TO_PATH");
        // remove both tests and clears the mark, so one cancel stops at most one request for that
        // uri.
        if (cancelledUris.remove(uri)) {
            broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        broadcaster.sendBroadcast(reply(intent, "DOWNLOADING").putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", toPath));
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.example.jaiponggagakmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 is an error, such as "HTTP 404 Not Found", and nothing is
            // written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // The check is skipped when the server sends no content type or the request has no
            // list.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.jaiponggagakmp3.extra.UNACCEPTABLE_MIME_TYPES");
            // "text/html; charset=utf-8" is of type text/html
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1; it
            // is widened to long to match PROGRESS_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(toPath);
            // Each read fills at most 65536 bytes, so a 200000-byte body yields at least four
            // PROGRESS broadcasts.
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // The cancel is checked before each write, so a cancelled file stays incomplete
                // and finally deletes it.
                if (cancelledUris.remove(uri)) {
                    broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
                    return;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                broadcaster.sendBroadcast(reply(intent, "PROGRESS")
                        .putExtra("com.example.jaiponggagakmp3.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.example.jaiponggagakmp3.extra.TOTAL_BYTES", totalBytes)
                        .putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", toPath));
            }
            // Closing before setting complete means a failing close still counts as broken: ERROR
            // is sent and the file deleted.
            out.close();
            complete = true;
            Intent downloaded = reply(intent, "DOWNLOADED")
                    .putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", toPath)
                    .putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", false))
                    .putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT"));
            broadcaster.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too: a non-HTTP uri such as an ftp one fails the
            // HttpURLConnection cast, and a null TO_PATH makes FileOutputStream throw.
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // The connection is released on every exit, including the early returns.
                connection.disconnect();
            }
            // A cancelled or broken download leaves no part of a file behind.
            if (out != null && !complete) {
                try {
                    out.close();
                } catch (IOException ignored) {}
                new File(toPath).delete();
            }
        }
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(reply(request, "ERROR").putExtra("com.example.jaiponggagakmp3.extra.ERROR_MESSAGE", message));
    }

    /**
     * Builds the base intent of every broadcast; extras that callers add go on top.
     */
    private static Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent("com.example.jaiponggagakmp3.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", request.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI"));
        intent.putExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
