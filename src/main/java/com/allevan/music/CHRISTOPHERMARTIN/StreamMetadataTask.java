/*
 * doInBackground builds the statistics page's URL from the stream URL and fetches it with read. It
 * pulls out the text inside the body tag and hands that to StreamMetadata.parse. Exactly one
 * listener callback follows, unless the task was cancelled. A network failure goes to onException,
 * a missing body or an unparseable one goes to onBadHtml, and a good reading goes to onMetaData.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's statistics page /7.html, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A page that doesn't parse is reported as bad HTML with the stream's URL, so the screen can
 * leave that URL alone from then on.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    /**
     * DOTALL lets the body span several lines, and the reluctant match stops at the first closing
     * tag in either case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final GetTracksMetaDataListener listener;

    public StreamMetadataTask(GetTracksMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        StreamMetadata metadata = null;
        IOException error = null;
        try {
            Matcher body = BODY.matcher(read(new URL(new URL(params[0]), "/7.html")));
            // A page with no body leaves metadata null, which is reported below as bad HTML.
            if (body.find()) {
                metadata = StreamMetadata.parse(body.group(1));
            }
        } catch (NumberFormatException e) {
            // bad HTML
        } catch (IOException e) {
            // This also catches a malformed stream URL, because MalformedURLException is an
            // IOException.
            error = e;
        }
        // A cancelled task calls no listener method at all, not even for an error.
        if (isCancelled()) {
            return null;
        }
        if (error != null) {
            listener.onException(error);
        } else if (metadata == null) {
            listener.onBadHtml(params[0]);
        } else {
            listener.onMetaData(metadata);
        }
        return null;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A stream server sends its statistics page only to a browser; anyone else gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1; a 4096-byte buffer never makes read return 0.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
