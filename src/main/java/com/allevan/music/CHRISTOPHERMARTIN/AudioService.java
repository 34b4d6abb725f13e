/*
 * A started and bound service whose state machine runs on the main thread. PLAY, NEXT and PREVIOUS
 * go through open, which creates or resets the MediaPlayer and prepares it asynchronously;
 * onPrepared then starts it or leaves it Paused, as playWhenReady says. Every state change passes
 * through setState, which copies the state into the playlist and broadcasts STATE_CHANGED with the
 * player type. Failures retry through a Handler callback until retryCount reaches MAX_RETRIES, and
 * stop resets the player and ends the service. The static instance lets onPlaylistLoaded, posted
 * to the main looper, finish a PLAY that was waiting for its playlist.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled track from the playlist's asset
 * folder, a file or a URL by its path. It takes the actions PLAY (TRACK_INDEX, PLAYER_TYPE, and
 * PLAYLIST_ID with PLAYLIST_LOAD_INTENT for a list it must wait for), PAUSE, STOP, PREVIOUS and
 * NEXT, and tells bound screens what it does through local broadcasts. At the end of a track it
 * moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Action, extra and broadcast names all share these prefixes, and receivers must match the
     * same strings.
     */
    private static final String ACTION = "com.allevan.music.CHRISTOPHERMARTIN.audio.action.";
    private static final String EXTRA = "com.allevan.music.CHRISTOPHERMARTIN.extra.";
    private static final String BROADCAST = "com.allevan.music.CHRISTOPHERMARTIN.broadcast.";
    /** How often a track that fails is tried again before ERROR is sent. */
    static final int MAX_RETRIES = 3;
    /**
     * The wait before each retry, so a failing source is tried at most MAX_RETRIES more times, one
     * second apart.
     */
    static final long RETRY_DELAY_MILLIS = 1000L;

    /** The running instance, which the playlist manager's static calls reach. */
    private static AudioService instance;

    /**
     * The retries made since a screen last set it to 0, which it does for a fresh budget before
     * each request.
     */
    int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    /** Whether a track being prepared starts once it is ready; a PLAY sets it. */
    private boolean playWhenReady;
    /**
     * Gates getCurrentPosition, getDuration and seekTo, which return -1 or do nothing while it is
     * false; it is true only between onPrepared and the next reset.
     */
    private boolean prepared;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem item;
    private int playerType;
    /** A PLAY that waits for the manager to load this playlist, and the track it asks for. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private final IBinder binder = new LocalBinder<AudioService>(this);
    private Handler handler;
    /**
     * Posted by failed; open, stop and onDestroy remove it, so any new request cancels a pending
     * retry.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            open(playlist != null ? playlist.getCurrentIndex() : -1);
        }
    };

    /**
     * The manager has loaded a playlist (on its worker thread); a PLAY waiting for it plays now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper puts this on the same thread as onStartCommand and the player
        // callbacks, so the pending fields need no locking.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The id must match the latest pending request; a load for an older or cancelled
                // request finds a different or null id and is ignored.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    // playWhenReady is forced on because the waiting request was a PLAY.
                    service.playWhenReady = true;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * The manager is about to replace this seed playlist by its expansion; the expanded list
     * reaches the service from the screen, so there is nothing to do here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    AudioItem getCurrentItem() {
        return item;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStreaming() {
        return item != null && item.isRemote();
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The current track's title with its album, year and source in brackets when it has them,
     * its address when it has no title, or no_track.
     */
    String getNowPlayingText() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri;
        }
        String extra = "";
        // Example: album "X", no year and source "Y" give "Title (X, Y)"; empty parts add no
        // comma.
        for (String part : new String[]{item.album, item.year, item.source}) {
            if (part != null && part.length() > 0) {
                extra += (extra.length() > 0 ? ", " : "") + part;
            }
        }
        return extra.length() > 0 ? item.title + " (" + extra + ")" : item.title;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // An intent without PLAYER_TYPE keeps the previous type.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or one naming the list already held, plays from the
            // current playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's list: the manager loads it, and onPlaylistLoaded plays on.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request waits until some load with that id arrives; a
                // cancelled intent clears the wait, so a later load is ignored.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                pendingPlaylistId = null;
                playWhenReady = true;
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            playWhenReady = false;
            // Only a playing track is paused; while the track is Preparing, clearing playWhenReady
            // makes onPrepared end in Paused instead.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Clearing the pending id also drops a PLAY that is still waiting for its playlist.
            pendingPlaylistId = null;
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playWhenReady = true;
            open(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            playWhenReady = true;
            open(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // With START_NOT_STICKY, a killed process does not bring the service back with a null
        // intent, so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(retry);
        if (player != null) {
            player.release();
            player = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index (-1: the current one, or else the first in play order). The track
     * the player holds goes on: resumed when paused, left alone while it plays or gets ready.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem track = playlist.getItem(index);
        // The same address with a live player means the request is for the track already loaded,
        // so only the index and, if Paused, playback change; Stopped always reopens, because stop
        // reset the player.
        if (track != null && state != State.Stopped && AudioItem.isSame(track, item)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            open(index);
        }
    }

    /**
     * Makes the track at index current and has the player get it ready from its start.
     */
    private void open(int index) {
        AudioItem track = playlist != null ? playlist.getItem(index) : null;
        if (track == null) {
            return;
        }
        // Cancels any pending retry so it cannot reopen a track after this request.
        handler.removeCallbacks(retry);
        playlist.setCurrentIndex(index);
        // Compared before item is replaced: TRACK_CHANGED is sent only for a new address, while
        // the now-playing text goes out on every open.
        boolean changed = !AudioItem.isSame(track, item);
        item = track;
        prepared = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns an existing player to idle so setDataSource may be called again; a new
            // player starts out idle.
            player.reset();
        }
        // Preparing is broadcast before the source is set, so screens show it even if setup fails
        // at once.
        setState(State.Preparing);
        if (changed) {
            send(broadcast("TRACK_CHANGED"));
        }
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        try {
            if (track.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + track.uri);
                // setDataSource(AssetFileDescriptor) exists from API 24; earlier versions need the
                // descriptor's offset and length because the asset is a slice of the package file.
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                // The player keeps its own handle once setDataSource returns, so the descriptor is
                // closed here.
                descriptor.close();
            } else {
                player.setDataSource(track.uri);
            }
            // Preparation runs off the main thread and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Setup errors take the same retry path as playback errors.
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (playWhenReady) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next decides by the repeat and shuffle modes; -1 means playback ends and the service
        // stops.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            stop();
        } else {
            // a track that played to its end is followed by the next one playing
            playWhenReady = true;
            open(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * The track could not be played: it is tried again while retryCount allows, after which the
     * service stops and sends ERROR.
     */
    private void failed() {
        prepared = false;
        // reset clears the failed source so the retry's open can set a new one; player is never
        // null here because open created it.
        player.reset();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            setState(State.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        // Example: an untitled item is named by its uri in the error message.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        send(intent);
    }

    private void stop() {
        handler.removeCallbacks(retry);
        playWhenReady = false;
        prepared = false;
        if (player != null) {
            player.reset();
        }
        setState(State.Stopped);
        // stopSelf ends the started service; while screens stay bound, it keeps running until they
        // unbind.
        stopSelf();
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Copying the state into the playlist lets code that holds only the playlist see
            // whether it is playing.
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
