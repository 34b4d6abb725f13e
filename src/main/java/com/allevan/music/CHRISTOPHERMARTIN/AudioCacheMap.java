/*
 * Callers address entries only by key. Getters fall back to a blank item, so a missing key reads
 * as empty. Setters go through obtain, which creates the entry and may evict others. The
 * LinkedHashMap is kept in access order, so every get or put moves an entry to the tail and
 * iteration starts at the stalest entry; writeTo and readFrom keep that order across a save and a
 * load. merge folds one map into another without holding both locks at once.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's URI, in the order of their last use. A
 * setter makes the entry it needs. Past the capacity the least recently used entry that is not
 * kept is dropped, and its file, if there is one, is deleted and reported to deleteListener.
 * Downloads lie in one directory on external storage, each under its entry's file name. The
 * screen's sync task, the loader, saver and updater use a map from their own threads, so every
 * method holds the map's lock.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument, true, makes iteration follow access order, which evict relies on to meet
     * the least recently used entry first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Tells statusListener only when the state changes. */
    synchronized void setStatus(String key, CacheItem.State state) {
        // obtain returns null for a null or empty key, so such keys are ignored; an unseen key
        // gets a new entry before its state is compared.
        CacheItem item = obtain(key);
        if (item != null && item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A finished download is cached for as long as it is kept. */
    synchronized boolean isCached(String key) {
        return getItem(key).keep;
    }

    synchronized CacheItem getItem(String key) {
        // In access order even this get counts as a use and moves the entry to the recent end;
        // getItem never returns null.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setKeep(String key, boolean keep) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.keep = keep;
        }
    }

    /** The full path of the entry's file, or "" while it has none. */
    synchronized String getPath(String key) {
        String name = getItem(key).fileName;
        // Example: the file name song.mp3 gives external
        // storage/Android/data/<package>/cache/audio/song.mp3.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Only the path's file name is kept: the file lies in the cache directory. */
    synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    /**
     * A path in the cache directory for a download of the key, named after the last segment of
     * the URI; a name in use by another entry or by a file there gets a number.
     */
    synchronized String createPath(String key) {
        // Takes the text after the last slash, cuts off any query or fragment and strips
        // characters other than letters, digits, dot, underscore and hyphen; for example "my
        // song.mp3?x=1" becomes "mysong.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*|[^A-Za-z0-9._-]", "");
        if (name.length() == 0) {
            name = "download";
        }
        // A leading dot is not treated as an extension. If "a.mp3" is taken, the next names tried
        // are "a-1.mp3" and then "a-2.mp3", while ".cfg" gives ".cfg-1".
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String candidate = name;
        // Each try rebuilds the name from the base, so the numbers replace one another instead of
        // piling up.
        for (int n = 1; isTaken(key, candidate); n++) {
            candidate = name.substring(0, dot) + "-" + n + name.substring(dot);
        }
        return new File(getDirectory(), candidate).getPath();
    }

    private boolean isTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // An entry's own name is skipped here, but it still counts as taken if its file exists
            // on disk.
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }

    /** The entry's file name within the cache directory, or "". */
    synchronized String getFile(String key) {
        return getItem(key).fileName;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    synchronized void setSize(String key, int size) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.size = size;
        }
    }

    synchronized void setSizeAndStatus(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setStatus(key, state);
    }

    /** Copies every entry of the other map into this one, over any entry of the same key. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map's entries are snapshotted under its lock, which is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                copy(entry.getValue(), obtain(entry.getKey()));
            }
        }
    }

    /** Writes the entries, least recently used first, as readFrom reads them. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow; each record holds the
        // key, file name, state name, keep flag and size.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keep);
            out.writeInt(item.size);
        }
    }

    /** Reads entries that writeTo wrote; an unknown state throws IllegalArgumentException. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        // Records are merged in file order, so the last one written ends up most recent here too;
        // with more records than the capacity, earlier entries may be evicted as later ones
        // arrive.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.keep = in.readBoolean();
            item.size = in.readInt();
            copy(item, obtain(key));
        }
    }

    private static void copy(CacheItem from, CacheItem to) {
        to.keep = from.keep;
        to.fileName = from.fileName;
        to.state = from.state;
        to.size = from.size;
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Eviction runs only when a key is new, so updating an existing entry never drops
            // another.
            evict(key);
        }
        return item;
    }

    /** Drops the least recently used entries past the capacity, except kept ones and the new one. */
    private void evict(String newKey) {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // The loop stops once the size is within capacity or no candidates remain, so kept entries
        // can leave the map above capacity.
        while (items.size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            CacheItem item = entry.getValue();
            if (item.keep || entry.getKey().equals(newKey)) {
                continue;
            }
            entries.remove();
            File file = new File(getDirectory(), item.fileName);
            if (item.fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }
}
