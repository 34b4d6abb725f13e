/*
 * Holds tracks with a current index, a play order that is either the list order or a stored
 * shuffle permutation, and the repeat and shuffle modes that next and previous consult; positions
 * count along the play order, indexes along items, and positionOf and indexAt convert between
 * them. PlaylistExpander turns a screen's track arrays into a playlist, replacing each .m3u entry
 * with the tracks read from an asset or URL. PlaylistStore writes a playlist as JSON to a private
 * app file and reads it back into data for the Playlist(PlaylistStore, Context) constructor. Both
 * helpers keep a volatile state that another thread may set to CANCELLED and that their work
 * polls.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, shuffle order and modes. Its id is the name
 * it was built under, such as "Audio609040/playlist_0"; the part before the last slash is the
 * asset folder of its bundled tracks.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a press of previous or next; TRACK_ENDED is the end of the current track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Source { AUTOMATIC }

    String id;
    String title;
    String folder = "";
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of item indexes that is the play order in SHUFFLE mode; null until shuffled or
     * loaded, and rebuilt by isShuffled when its length stops matching size().
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    String audioSection;
    String host;
    /**
     * Like audioSection, host and fileExtension, carried unchanged through build, save and load;
     * no method here reads it.
     */
    String[] urlSections;
    String fileExtension;
    /**
     * -1 means no current track; only setCurrentIndex, next and previous change it.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
    }

    /** The asset folder of a playlist's bundled tracks: the part of its id before the last slash. */
    static String folderOf(String id) {
        int slash = id == null ? -1 : id.lastIndexOf('/');
        // "Audio609040/playlist_0" gives "Audio609040"; an id without a slash, or whose only slash
        // comes first as in "/x", gives no folder.
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * The playlist a store has loaded, with every field it was saved with.
     */
    Playlist(PlaylistStore store, Context context) {
        // store.data must hold a successful load; the id and title come from its fields.
        this(text(store.data, "id"), text(store.data, "title"));
        JSONObject data = store.data;
        // Read from the file rather than derived from the id, so a file without "folder" leaves it
        // null.
        folder = text(data, "folder");
        JSONArray list = data.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            AudioItem item = new AudioItem(text(json, "uri"), text(json, "title"), text(json, "description"),
                    AudioItem.Type.valueOf(json.optString("type", AudioItem.Type.AUDIO.name())));
            item.album = text(json, "album");
            item.year = text(json, "year");
            item.source = text(json, "source");
            items.add(item);
        }
        // Restored as saved; isShuffled rebuilds it later if its length no longer fits the items.
        JSONArray order = data.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        // Runs after the items are added, so the saved index is checked against the restored list;
        // an out-of-range index leaves -1.
        setCurrentIndex(data.optInt("currentIndex", -1));
        // A missing mode keeps the default; an unknown name throws IllegalArgumentException, as it
        // does in the two lines below.
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", repeatMode.name()));
        playerState = AudioService.State.valueOf(data.optString("playerState", playerState.name()));
        audioSection = text(data, "audioSection");
        host = text(data, "host");
        JSONArray sections = data.optJSONArray("urlSections");
        if (sections != null) {
            urlSections = new String[sections.length()];
            for (int i = 0; i < urlSections.length; i++) {
                urlSections[i] = sections.optString(i);
            }
        }
        fileExtension = text(data, "fileExtension");
    }

    /**
     * A string field of a saved playlist; a null was saved as a missing field.
     */
    private static String text(JSONObject json, String name) {
        // isNull is true for an absent name as well as for JSON null, so both read back as null
        // rather than as a string.
        return json.isNull(name) ? null : json.optString(name);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index or -1 (no current track); anything else is ignored.
     */
    void setCurrentIndex(int index) {
        // With three items, 0 to 2 and -1 are taken, while 3 or -2 leave the current index as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * A new random order of all tracks, with the current track first so the tracks after it are
     * the ones not yet heard.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position: four
            // items, current 2 and a shuffle of [3,0,2,1] give [3,0,1], then [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. At the end of
     * a track, ONE_TRACK stays on it, and after the last track OFF stops (-1, the current index
     * kept) while ALL_TRACKS goes back to the first; a manual move always wraps.
     */
    int next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no valid current track, positionOf gives -1, so the move lands on position 0, the
        // first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // Example: three tracks in list order, current 2, TRACK_ENDED: OFF returns -1 with the
            // index still 2, while ALL_TRACKS returns 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = positionOf(currentIndex);
        // With no current track the move starts at the first position, and position 0 wraps to the
        // last; the repeat mode is not consulted.
        position = position < 0 ? 0 : (position == 0 ? size - 1 : position - 1);
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Whether the play order is the shuffle order; a list in SHUFFLE mode without an order that
     * fits it, however it came by that mode, is shuffled first.
     */
    private boolean isShuffled() {
        // Rebuilding puts the current track first: if the items grow from three to four, the old
        // order is dropped and play continues from the current track in a new one.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The items of a screen's four track arrays; a missing title, description or type is empty.
     */
    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; files != null && i < files.length; i++) {
            // The files array sets the count: with three files and two titles, the third title is
            // empty; types pass through AudioItem.Type.fromString.
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
        }
        return items;
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : "";
    }

    /**
     * Whether the screen's track types hold a playlist entry (an .m3u list), which expansion
     * replaces with the tracks it names.
     */
    static boolean isExpandable(Context context) {
        // Reads the fixed Audio609040_track_types array, whatever screen the context belongs to,
        // and stops at the first playlist type.
        for (String type : context.getResources().getStringArray(R.array.Audio609040_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called as the screen starts handing a new list to the service; there is nothing to prepare.
     */
    static void beginSync() {
    }

    /**
     * Builds a playlist: from a screen's track arrays (setTracks, then build), or from a seed
     * playlist's id and title by expanding the playlist entries among the tracks.
     */
    static class PlaylistExpander {
        enum Origin { RESOURCES }

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        String name;
        Origin origin;
        Source source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String audioSection;
        String host;
        String[] urlSections;
        String fileExtension;
        volatile State state = State.PENDING;
        private String title;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Null until expand completes; it stays null after a cancel in the loop or a failed list
         * read.
         */
        private Playlist playlist;

        /**
         * The app, whose assets hold the bundled lists; the screen's expander sets it before it
         * asks the manager to expand.
         */
        private static volatile Context appContext;

        PlaylistExpander(Context context) {
            // The field is static, so any expander built with a Context replaces the context for
            // all of them; the application context avoids holding the screen.
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String title) {
            // The seed playlist's id names the built playlist and gives readList its asset folder.
            this.name = id;
            this.title = title;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = toItems(files, titles, descriptions, types);
        }

        Playlist build() {
            Playlist playlist = new Playlist(name, title);
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.audioSection = audioSection;
            playlist.host = host;
            playlist.urlSections = urlSections;
            playlist.fileExtension = fileExtension;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            // Only flags the state; expand notices it before its next entry, and a playlist
            // already built stays.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds the items as setTracks does, each playlist entry replaced by the tracks its .m3u
         * list names, the list bundled in the playlist's folder or at a URL. A cancel between
         * entries, or a list that cannot be read, leaves no playlist.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING, so a cancel made before the call stays in force and
            // the loop returns before reading any list.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (AudioItem item : toItems(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        expanded.addAll(readList(item));
                    } else {
                        expanded.add(item);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable list fails the whole expansion; the tracks gathered so far are
                // dropped.
                state = State.FAILED;
                return this;
            }
            tracks = expanded;
            playlist = build();
            // A cancel after the loop keeps CANCELLED even though the playlist is built.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The tracks of an .m3u list, titled by their #EXTINF lines; a name in a list at a URL is
         * taken relative to it.
         */
        private List<AudioItem> readList(AudioItem list) throws IOException {
            // With name "Audio609040/playlist_0" and entry "a.m3u", the asset opened is
            // "Audio609040/a.m3u"; with no folder, the entry's uri is used as is.
            String folder = folderOf(name);
            InputStream in = list.isRemote() ? new URL(list.uri).openStream()
                    : appContext.getAssets().open(folder.length() > 0 ? folder + "/" + list.uri : list.uri);
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Song Name" gives the title "Song Name"; a line without a
                        // comma clears the title, and a title applies only to the next track line.
                        trackTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // In a list at a URL, a relative name resolves against the list's own URL,
                        // replacing its last path segment, while an absolute URL stays as written;
                        // in a bundled list the line is kept unchanged.
                        String uri = list.isRemote() ? new URL(new URL(list.uri), line).toString() : line;
                        tracks.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, "", AudioItem.Type.AUDIO));
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        Playlist getPlaylist() {
            return playlist;
        }
    }

    /**
     * Keeps a playlist as JSON in a file of the app's files, with the time it was saved.
     */
    static class PlaylistStore {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        /** What a load has read, for Playlist(PlaylistStore, Context). */
        JSONObject data;
        /**
         * What save writes; only the one-argument constructor sets it, so save needs a store built
         * that way.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads a saved playlist and its timestamp; a missing file throws FileNotFoundException. A
         * cancel, polled line by line, ends the read with nothing loaded.
         */
        void load(Context context, String name) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            try {
                // A missing file throws FileNotFoundException, an IOException, so the handler
                // below marks the store FAILED before rethrowing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (isCancelled()) {
                            // Returning skips the parse, so data keeps its earlier value and the
                            // state stays CANCELLED; finally still closes the reader.
                            return;
                        }
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                // A file without a timestamp fails the load with a JSONException, rethrown wrapped
                // in an IOException.
                timestamp = json.getLong("timestamp");
                // Set only after a full parse, so a failed load leaves data as it was.
                data = json;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist with every field it carries and the time now.
         */
        void save(Context context, String name) throws IOException {
            // Unlike load, save always sets RUNNING, so a store cancelled earlier still writes.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                // The keys match those the loading constructor reads; a null value removes its
                // key.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("currentIndex", playlist.getCurrentIndex()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                        .put("audioSection", playlist.audioSection).put("host", playlist.host)
                        .put("fileExtension", playlist.fileExtension);
                if (playlist.urlSections != null) {
                    json.put("urlSections", new JSONArray(Arrays.asList(playlist.urlSections)));
                }
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray list = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // The type is stored by enum name, which the loading constructor passes to
                    // valueOf.
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("year", item.year)
                            .put("source", item.source).put("type", item.type.name()));
                }
                json.put("items", list);
                // The JSON is complete before the file is opened and truncated, so a JSON error
                // leaves the previous file.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString(2).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
