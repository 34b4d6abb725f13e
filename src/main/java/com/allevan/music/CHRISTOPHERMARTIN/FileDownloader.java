/*
 * onStartCommand sees each intent on the main thread as it arrives, while onHandleIntent takes
 * them one at a time, in arrival order, on one worker thread. A CANCEL is recorded at once in the
 * cancels map, which the worker polls during a download. It is also queued, so the worker clears
 * the entry when it reaches it. download() checks for a cancel, connects, validates status and
 * MIME type, streams the body into the file and ends with a CANCELLED, DOWNLOADED or ERROR
 * broadcast.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after another, asking for
 * ACCEPT_HEADER and refusing a response whose MIME type is in UNACCEPTABLE_MIME_TYPES. Without
 * OVERWRITE an existing file is not replaced. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT), CANCELLED
 * or ERROR (ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A partial file
 * is deleted. The action CANCEL stops the downloads of its FROM_URI requested before its
 * TIMESTAMP: the running one at its next read, and those still waiting.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action and extra name is built on this prefix; senders and receivers must use the same
     * strings.
     */
    private static final String PREFIX = "com.example.music.artist.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The TIMESTAMP of the latest CANCEL of each URI, until the worker reaches that CANCEL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL takes effect at once; the worker, busy with a download, would reach it only after. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()) && uri != null) {
            // A CANCEL without TIMESTAMP is stamped with the time it arrives here.
            cancels.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (uri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download requested before this CANCEL has been handled by now
            cancels.remove(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
        } else {
            download(intent, uri, new File(intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }

    private void download(Intent request, String uri, File file) {
        // A request made before a pending cancel is reported without connecting.
        if (isCancelled(request)) {
            send(event(request, "CANCELLED"));
            return;
        }
        send(event(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        // Set only once the checks pass, so an existing file refused below is never deleted by the
        // error path.
        boolean opened = false;
        try {
            if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                throw new IOException(file.getPath() + " exists");
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status but 200 becomes an ERROR carrying the
            // code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the listed types must be lowercase to match.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength is -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            opened = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                // The cancel is polled after each read of up to 8192 bytes.
                for (int count = in.read(buffer); count >= 0 && !isCancelled(request); count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // reported starts at 0, so the first chunk is announced at once, then at most
                    // one PROGRESS per 250 ms; the final bytes may go unannounced.
                    if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = SystemClock.uptimeMillis();
                        send(event(request, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel that arrives after the last read still discards the complete file.
            if (isCancelled(request)) {
                file.delete();
                send(event(request, "CANCELLED"));
            } else {
                send(event(request, "DOWNLOADED")
                        .putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                                (PendingIntent) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Deletes the partial or empty file left by a failure after opened was set.
            if (opened) {
                file.delete();
            }
            send(event(request, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // Cancelled when its TIMESTAMP is at or before the URI's latest CANCEL: against a CANCEL
        // at 1200, a request at 1000 is cancelled and one at 1300 is not; a missing TIMESTAMP
        // counts as 0.
        return cancelled != null && request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0) <= cancelled;
    }

    private static Intent event(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
