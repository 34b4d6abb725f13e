package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;

import java.util.ArrayList;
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
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    String audioSection;
    String host;
    String[] urlSections;
    String fileExtension;
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash > 0 ? id.substring(0, slash) : "";
    }

    Playlist(PlaylistStore store, Context context) {
        this((String) null, null);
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
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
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
        position = position < 0 ? 0 : (position == 0 ? size - 1 : position - 1);
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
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
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
        }
        return items;
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : "";
    }

    // TODO(playlist manager): whether a screen's track types hold a playlist entry
    static boolean isExpandable(Context context) {
        return false;
    }

    // TODO(playlist manager)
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
        private Playlist playlist;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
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
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // TODO(playlist manager): expand the playlist entries
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            playlist = build();
            return this;
        }

        Playlist getPlaylist() {
            return playlist;
        }
    }

    /**
     * Keeps a playlist in a file of the app's files.
     */
    static class PlaylistStore {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // TODO(playlist manager)
        void load(Context context, String name) throws java.io.IOException {
            throw new java.io.FileNotFoundException(name);
        }

        // TODO(playlist manager)
        void save(Context context, String name) throws java.io.IOException {
        }
    }
}
