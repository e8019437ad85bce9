/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each URL is
 * streamed into a ".part" file beside the target, which is renamed into place only when the body
 * is complete. Cancel requests skip the queue: onStartCommand records them on the main thread in
 * cancelTimes. The worker reads that map before connecting and after every read. Each outcome is
 * sent as a local broadcast whose action ends in the event name and which repeats the request's
 * extras, so a receiver can tell which request it belongs to.
 */
package com.fenremex.sitinurhaliza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into a temporary file, then moves it to TO_PATH. Every event
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras.
 */
public class FileDownloader extends IntentService
{
        /**
         * Intents with this action only record a cancel; when they reach onHandleIntent they are
         * dropped at once.
         */
        private static final String ACTION_CANCEL = "com.fenremex.sitinurhaliza.FileDownloader.action.CANCEL";

        /** The time of the latest cancel request for each URI. */
        private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

        public FileDownloader()
        {
                // The name is given to the worker thread that handles the queued intents.
                super("FileDownloader");
        }

        /**
         * A cancel is recorded here at once, on the main thread, so the running download of that
         * URI and its requests queued before the cancel see it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // A null intent is passed on untouched.
                if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
                        // A cancel without TIMESTAMP counts from now, so it stops every request
                        // for that URI made up to this moment. A later cancel for the same URI
                        // overwrites the earlier time.
                        cancelTimes.put(intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI"),
                                        intent.getLongExtra("com.fenremex.sitinurhaliza.extra.TIMESTAMP", System.currentTimeMillis()));
                }
                // Every intent, cancels included, is still queued for onHandleIntent by the
                // superclass.
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * A request is cancelled when a cancel for its URI carries a time equal to or later than
         * its own. With a cancel at 1000, requests stamped 900 or 1000 stop, and one stamped 1100
         * runs.
         */
        private boolean isCancelled(String uri, long timestamp)
        {
                Long cancelTime = cancelTimes.get(uri);
                return (cancelTime != null) && (cancelTime >= timestamp);
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                if (ACTION_CANCEL.equals(intent.getAction())) { return; }

                String uri       = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                String toPath    = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.TO_PATH");
                // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops
                // it.
                long   timestamp = intent.getLongExtra("com.fenremex.sitinurhaliza.extra.TIMESTAMP", 0);
                // Checked before connecting, so a request queued before its cancel never touches
                // the network.
                if (isCancelled(uri, timestamp)) {
                        send("CANCELLED", intent, null);
                        return;
                }
                send("DOWNLOADING", intent, null);

                // The partial file sits next to the target, so the final step is a rename within
                // one directory.
                File temp = new File(toPath + ".part");
                HttpURLConnection connection = null;
                try {
                        connection = (HttpURLConnection) new URL(uri).openConnection();
                        String accept = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.ACCEPT_HEADER");
                        if (accept != null) { connection.setRequestProperty("Accept", accept); }
                        // Any status other than 200 becomes an ERROR event carrying the code and
                        // reason.
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                        }
                        String type = connection.getContentType();
                        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenremex.sitinurhaliza.extra.UNACCEPTABLE_MIME_TYPES");
                        // Only the media type before any parameters is compared: "text/html;
                        // charset=utf-8" is matched as "text/html".
                        if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
                                throw new IOException("Unacceptable content type " + type);
                        }

                        // This is -1 when the server sends no length, and it is passed on
                        // unchanged as TOTAL_BYTES.
                        long total = connection.getContentLengthLong();
                        long done = 0, lastProgress = 0;
                        boolean cancelled = false;
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                                byte[] buffer = new byte[8192];
                                // read returns -1 at end of stream, which ends the loop.
                                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                                        // Checked after each read and before writing, so the chunk
                                        // just read is dropped and the partial file is deleted
                                        // below.
                                        if (isCancelled(uri, timestamp)) {
                                                cancelled = true;
                                                break;
                                        }
                                        out.write(buffer, 0, n);
                                        done += n;
                                        // At most four progress events a second
                                        long now = System.currentTimeMillis();
                                        // lastProgress starts at 0, so the first chunk always
                                        // sends an event. After that, events are at least 250 ms
                                        // apart, and the last bytes may arrive without one.
                                        if (now - lastProgress >= 250) {
                                                lastProgress = now;
                                                Intent progress = new Intent();
                                                progress.putExtra("com.fenremex.sitinurhaliza.extra.PROGRESS_BYTES", done);
                                                progress.putExtra("com.fenremex.sitinurhaliza.extra.TOTAL_BYTES", total);
                                                send("PROGRESS", intent, progress);
                                        }
                                }
                        }
                        // By this point both streams are closed, before the temp file is deleted
                        // or renamed.
                        if (cancelled) {
                                temp.delete();
                                send("CANCELLED", intent, null);
                        } else if (temp.renameTo(new File(toPath))) {
                                send("DOWNLOADED", intent, null);
                        } else {
                                throw new IOException("Unable to move the download to " + toPath);
                        }
                } catch (IOException e) {
                        // The temp file may not exist yet, for example when connecting failed.
                        temp.delete();
                        Intent error = new Intent();
                        error.putExtra("com.fenremex.sitinurhaliza.extra.ERROR_MESSAGE", e.getMessage());
                        send("ERROR", intent, error);
                } finally {
                        // Runs after every outcome, including cancellation and errors.
                        if (connection != null) { connection.disconnect(); }
                }
        }

        private void send(String event, Intent request, Intent extras)
        {
                // Receivers listen for this prefix plus the event name. Their filter must list
                // CATEGORY_DEFAULT, because every category of an intent must appear in a filter
                // for it to match.
                Intent bcast = new Intent("com.fenremex.sitinurhaliza.FileDownloader.broadcast." + event);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go first, so event extras with the same key override them.
                bcast.putExtras(request);
                if (extras != null) { bcast.putExtras(extras); }
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        }
}
