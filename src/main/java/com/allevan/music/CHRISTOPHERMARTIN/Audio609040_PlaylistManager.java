/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading reads a file through Playlist.PlaylistStore and checks its age, expanding builds a new
 * playlist from string-array resources with Playlist.PlaylistExpander, and saving writes the
 * current playlist to a file. Each step records a LoadStatus in a field and in private
 * SharedPreferences, so the static status queries work from any Context even while no request
 * runs. A CANCEL intent is caught in onStartCommand, ahead of the queue.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609040_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager localBroadcastManager ;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and must see the store
     * or expander that the worker thread last created.
     */
    private volatile Playlist.PlaylistStore playlistStore ;
    private volatile Playlist.PlaylistExpander playlistExpander ;
    /**
     * Static, so it outlives the service instance. It is set after a successful load or expansion
     * and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist ;
    /**
     * Mirrors the last status written to preferences; error and NOT_LOADED broadcasts read it to
     * report why a request failed.
     */
    private volatile LoadStatus loadStatus = LoadStatus.UNKNOWN ;
    /**
     * Set by a CANCEL intent and never cleared here, so it also affects later requests handled by
     * this instance.
     */
    private volatile boolean cancelled ;

    // ------- Getters & setters -------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist ;
    }


    // ------------- LOAD INTENT ---------------

    public Audio609040_PlaylistManager() {
        super("Audio609040_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as no limit, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609040_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or older than maxAgeMillis; in
     * every case except a cancel, the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null ;

        playlistStore = new Playlist.PlaylistStore() ;
        if (playlistStore == null) return playlist ;

        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward its age.
            long refDateTime = System.currentTimeMillis() ;
            playlistStore.load(this, filename) ;

            // A cancelled or failed load leaves the playlist null. A failed one ends in
            // ERROR_LOADING; for a cancelled one onHandleIntent decides which result to report.
            if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.State.FAILED) {
                long age = refDateTime - playlistStore.timestamp ;

                // A limit of 0 or less accepts any age. With the one-day default of 86,400,000 ms,
                // a file stamped two hours ago has age 7,200,000 and is FRESH. A timestamp in the
                // future gives a negative age and counts as STALE.
                if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = new Playlist(playlistStore, this) ;
                    setStatus(LoadStatus.FRESH) ;
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist) ;
                }
                else { // Stale file
                    setStatus(LoadStatus.STALE);
                }
            }
            else if (!playlistStore.isCancelled()) setStatus(LoadStatus.ERROR_LOADING) ;
        }
        catch (FileNotFoundException e) {
            // Caught before the IOException handler, so a missing file is reported as NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist ;
    }

    /**
     * Gives UNKNOWN until setStatus has stored something; enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static LoadStatus getStoredStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN ;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ;
        if (sharedPrefs != null && sharedPrefs.contains(PREFERENCE_STATUS)) {
            status = LoadStatus.valueOf(sharedPrefs.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name())) ;
        }
        return status ;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == LoadStatus.EXPANDING ;
    }

    /**
     * These helpers compare only the persisted status, so they reflect whichever request last
     * wrote it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context) ;
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context) ;
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING ;
    }

    /**
     * Keeps the field and the stored preference in step; every status change in the class goes
     * through here.
     */
    private void setStatus(LoadStatus status) {
        loadStatus = status ;
        putStatus(PREFERENCE_STATUS, status) ;
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries loadStatus, so the failure status must be set before this is called.
     */
    private void broadcastError(String file, String playlist_id) {
        Intent intent = new Intent() ;
        intent.setAction(ACTION_ERROR) ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra(EXTRA_STATUS, loadStatus.name()) ;
        if (file != null) intent.putExtra(EXTRA_FILENAME, file) ;
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id) ;
        localBroadcastManager.sendBroadcast(intent) ;
    }


     // ------------- SAVE INTENT ---------------


    private void savePlaylist(Playlist playlist, String filename) {
        // A SAVE with no current playlist, or a null or empty name, fails at once with
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return ;
        }
        setStatus(LoadStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist) ;
        if (playlistStore == null) return ;

        try {
            // SAVED is stored before the SAVED broadcast; an IOException becomes ERROR_SAVING
            // instead.
            playlistStore.save(this, filename) ;
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String file) {
        Intent intent = new Intent() ;
        intent.setAction(ACTION_SAVED) ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra(EXTRA_FILENAME, file) ;
        localBroadcastManager.sendBroadcast(intent) ;
    }


     // ------------- LIFE-CYCLE ---------------

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    /**
     * The store is left alone while saving, so a write in progress is not marked cancelled; a
     * pending or running load or expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a load or an expansion that is still pending or running
        if (loadStatus != LoadStatus.SAVING && playlistStore != null &&
                (playlistStore.state == Playlist.PlaylistStore.State.PENDING || playlistStore.state == Playlist.PlaylistStore.State.RUNNING))
        {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED ;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))
        {
            playlistExpander.cancel() ;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return ;
        final String action = intent.getAction() ;

        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING) ;
            final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS) ;

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return ;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis) ;

            // Checked after the load, so a cancelled load ends as CANCELLED_LOADING with an error
            // broadcast rather than as NOT_LOADED.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null) ;
                return ;
            }
            if (playlist != null) {
                // Broadcast a notification that the current playlist has changed, ie, a new one has been loaded
                if (playlist != null) {
                    Intent broadcast = new Intent() ;
                    broadcast.setAction(ACTION_LOADED) ;
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                    // Replaced before the broadcast, so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist ;
                    broadcast.putExtra(EXTRA_FILENAME, filename) ;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // Broadcast a notification that the playlist could not be loaded
                Intent broadcast = new Intent() ;
                broadcast.setAction(ACTION_NOT_LOADED) ;
                broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                // Tells receivers whether the file was missing, stale or unreadable.
                broadcast.putExtra(EXTRA_STATUS, loadStatus.name()) ;
                broadcast.putExtra(EXTRA_FILENAME, filename) ;
                localBroadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING) ;
            // Expansion starts from the current playlist, so a load must have succeeded first.
            Playlist fromPlaylist = currentPlaylist ;
            if (fromPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null) ;
                return ;
            }
            String fromPlaylistId = fromPlaylist.id ;
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
            int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
            String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            // When the filename extra is absent, the flag alone decides, and savePlaylist then
            // reports ERROR_SAVING for the null name.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

            Playlist playlist = null ;

            // A cancel that arrives before expansion starts ends the request without reading any
            // resources.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylist.id) ;
                return ;
            }
            else {
                Resources resources = getResources() ;
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title) ;
                    if (playlistExpander != null) {
                        // All four array ids must be supplied; an absent extra reads as 0, which
                        // is not a valid resource id, and getStringArray throws.
                        String[] files = resources.getStringArray(files_res_id) ;
                        String[] titles = resources.getStringArray(titles_res_id) ;
                        String[] descriptions = resources.getStringArray(descriptions_res_id) ;
                        String[] track_types = resources.getStringArray(track_types_res_id) ;
                        playlistExpander.audioSection = fromPlaylist.audioSection ;
                        playlistExpander.host = fromPlaylist.host ;
                        playlistExpander.urlSections = fromPlaylist.urlSections ;
                        playlistExpander.fileExtension = fromPlaylist.fileExtension ;
                        playlist = playlistExpander.expand(files, titles, descriptions, track_types).getPlaylist() ;
                    }
                }
            }
            // Checked after expand because a CANCEL can arrive while it runs; a cancelled
            // expansion discards its result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylistId) ;
                return ;
            }

            if (playlist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService receives the source playlist here, not the expanded one.
                AudioService.onPlaylistExpanded(fromPlaylist) ;
                // Broadcast a notification that the current playlist has changed, ie, a new one has been expanded
                if (playlist != null) {
                    Intent broadcast = new Intent() ;
                    broadcast.setAction(ACTION_EXPANDED) ;
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                    currentPlaylist = playlist ;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so its
                // SAVED or error broadcast comes next.
                if (saveAfterExpanding) savePlaylist(playlist, filename) ;
            }
            else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, fromPlaylistId) ;
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist replaces this with SAVED or ERROR_SAVING.
            setStatus(LoadStatus.SAVING) ;
            final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            savePlaylist(currentPlaylist, filename) ;
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

     @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still inside onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true ;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistStore.State.CANCELLED ;
                if (playlistExpander != null) playlistExpander.cancel() ;
                // After stopSelf, onDestroy repeats the cancel for any store or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to IntentService; if it reaches onHandleIntent, it
        // matches no branch there.
        return super.onStartCommand(intent, flags, startId); // Not sticky
    }

    // -----------------------

    public static String getPrefix() {
        return "com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.";
    }

    /**
     * Request actions, built on the shared prefix.
     */
    public static final String
        ACTION_CANCEL= getPrefix() + "action.CANCEL",
        ACTION_LOAD = getPrefix() + "action.LOAD",
        ACTION_EXPAND = getPrefix() + "action.EXPAND",
        ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Result actions; ERROR and NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    public static final String
        ACTION_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
        ACTION_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
        ACTION_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
        ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from getPrefix, so refer to them through these constants
     * rather than rebuilding them.
     */
    public static final String
        EXTRA_FILENAME = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILENAME",
        EXTRA_FILES_RES_ID = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.STATUS";

    /**
     * The preferences file and key that hold the persisted LoadStatus name.
     */
    private static final String
        PREFERENCES_NAME = "com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager",
        PREFERENCE_STATUS = "STATUS";
}
