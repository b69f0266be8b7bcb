/*
 * Takes download requests as intents. onStartCommand sees every intent first, on the main thread,
 * and IntentService then queues each one for onHandleIntent on a single worker thread. The two
 * threads share currentUri and cancelRequested: the worker sets them when a download starts and
 * clears currentUri when it ends. A download streams the body to a .part file, checks its length
 * against Content-Length and then renames the file into place. Each outcome is broadcast with the
 * request's FROM_URI, so receivers can match it to their request.
 */
package com.mivorio.dev711926.app761212;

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
 * Service that downloads a file over HTTP (FROM_URI to TO_PATH), one request after another on a
 * worker thread. It broadcasts DOWNLOADING once the server's answer is accepted, then DOWNLOADED,
 * CANCELLED or ERROR; all are implicit broadcasts with CATEGORY_DEFAULT. Its CANCEL action stops
 * the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri being downloaded, and whether a CANCEL asked to stop it. The main thread sets the
     * flag while the worker thread reads it between reads of the body.
     */
    private volatile String currentUri;
    private volatile boolean cancelRequested;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * A CANCEL is taken here, on the main thread, because the worker thread is busy with the
     * download it stops. A CANCEL for a uri that is not downloading does nothing. The intent
     * still goes on to onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL matches only the download that is running right now. A CANCEL for a request
        // that is still queued is ignored, and that request will still run.
        if (intent != null && "com.mivorio.dev711926.app761212.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
            // currentUri is null between downloads, so equals fails and nothing is flagged.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // Passing every intent on lets IntentService queue it and count it before the service
        // stops itself.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The body goes to TO_PATH + ".part", which becomes TO_PATH only once it is complete, so a
     * file at TO_PATH is always a whole download. Without OVERWRITE an existing file is kept and
     * reported as DOWNLOADED at once. A request without FROM_URI or TO_PATH is dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and CANCELs do no work here.
        if (intent == null || "com.mivorio.dev711926.app761212.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.ACCEPT_HEADER");
        // AUTOPLAY and OVERWRITE default to false. ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES may
        // be null, which skips the header and the type check.
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev711926.app761212.extra.UNACCEPTABLE_MIME_TYPES");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            return;
        }

        File target = new File(toPath);
        // Without OVERWRITE, an existing file counts as done and no connection is made. With
        // OVERWRITE, the old file stays in place while the new body is written to the .part file.
        if (!overwrite && target.exists()) {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }

        File partFile = new File(toPath + ".part");
        // The flag left by an earlier download is cleared before this uri becomes current.
        cancelRequested = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The connect timeout is 15 s, and the read timeout of 30 s applies to each blocking
            // read. A timeout is thrown as an IOException, which becomes ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code but 200, including 206 or 204, ends as
            // ERROR, and the finally block still disconnects the connection and clears currentUri.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(fromUri, getString(R.string.download_error_http, responseCode, fromUri));
                return;
            }
            String contentType = connection.getContentType();
            // A missing Content-Type is never rejected.
            if (isUnacceptable(contentType, unacceptableTypes)) {
                sendError(fromUri, getString(R.string.download_error_type, contentType, fromUri));
                return;
            }

            // DOWNLOADING is sent only after the status and type checks pass, so an ERROR from
            // those checks is never preceded by DOWNLOADING.
            Intent downloadingIntent = newBroadcast("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", toPath);
            sendBroadcast(downloadingIntent);

            // This is -1 when the server sends no length, or a length above Integer.MAX_VALUE. In
            // that case the size check below is skipped.
            int length = connection.getContentLength();
            long total = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream empties any .part file left from an earlier try, so every attempt
            // starts from byte 0.
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more buffer of 8192 bytes, or once a blocking read returns or times out.
                while (!cancelRequested && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel also discards a body that is already complete, when the flag was set during
            // the last read.
            if (cancelRequested) {
                partFile.delete();
                sendBroadcast(newBroadcast("com.mivorio.dev711926.app761212.FileDownloader.broadcast.CANCELLED", fromUri));
                return;
            }
            // For example, if Content-Length is 1000 but the stream ends after 600 bytes, this
            // throws. The .part file is then deleted and ERROR is sent, instead of a short file
            // being renamed.
            if (length >= 0 && total != length) {
                throw new IOException("the answer ended after " + total + " of " + length + " bytes");
            }
            // renameTo returns false rather than throwing. Turning that into an IOException sends
            // it through the same cleanup and ERROR path.
            if (!partFile.renameTo(target)) {
                throw new IOException("cannot rename " + partFile + " to " + target);
            }
            sendDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            partFile.delete();
            if (cancelRequested) {
                sendBroadcast(newBroadcast("com.mivorio.dev711926.app761212.FileDownloader.broadcast.CANCELLED", fromUri));
            } else {
                sendError(fromUri, getString(R.string.download_error_io, fromUri, e.getMessage()));
            }
        } finally {
            // currentUri is cleared in every outcome, so a CANCEL that arrives after the download
            // has ended matches nothing.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when the media type of the Content-Type (its parameters left out) is in the list,
     * in any letter case.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) {
            return false;
        }
        // Only the part before the first ";" is compared. For example, "text/html; charset=UTF-8"
        // gives "text/html", which matches "TEXT/HTML" in the list. An empty or null list accepts
        // every type.
        String mediaType = contentType.split(";")[0].trim();
        for (String type : unacceptableTypes) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fromUri);
        return intent;
    }

    /**
     * The AUTOPLAY of the request is sent back, so the cache service can pass it on.
     */
    private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message) {
        Intent intent = newBroadcast("com.mivorio.dev711926.app761212.FileDownloader.broadcast.ERROR", fromUri);
        // The message comes from a string resource, filled in by the caller with the HTTP code,
        // the content type or the exception text.
        intent.putExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
