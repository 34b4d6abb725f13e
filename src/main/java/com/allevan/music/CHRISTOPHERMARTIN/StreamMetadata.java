/*
 * Holds one reading of a stream server's statistics. parse builds it from the seven
 * comma-separated fields, and empty() returns a shared reading whose figures are all zero.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * A live stream's figures from its server's statistics page: whether it is on the air, its
 * listeners, its bitrate in kbps and the title the server is sending.
 */
public class StreamMetadata {
    /**
     * Every empty() call returns this one instance, so a change to its fields would show wherever
     * empty() is used.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as "", so an empty reading gives an empty title rather than null.
     */
    private String serverTitle = "";

    /** No figures: the info dialog then shows only the item's title. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the statistics page's body text "currentListeners,streamStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle"; the title may itself hold commas.
     *
     * @throws NumberFormatException if the text is not seven such fields
     */
    static StreamMetadata parse(String text) {
        // The limit of 7 keeps commas inside the title: "1,1,1,100,1,128,A, B" gives a seventh
        // field of "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException(text);
        }
        StreamMetadata metadata = new StreamMetadata();
        // Each field is trimmed, because the page body may put spaces or line breaks around the
        // numbers.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.streamStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.serverTitle = fields[6].trim();
        return metadata;
    }

    String getServerTitle() {
        return serverTitle;
    }
}
