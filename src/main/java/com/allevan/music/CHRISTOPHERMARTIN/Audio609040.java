/*
 * Drives a music screen that lists a playlist, plays it through a bound AudioService and mirrors
 * that service's state in a seek bar, play and pause buttons, a title line and the list rows. The
 * playlist is either built from resource arrays or loaded and expanded by a playlist manager
 * service that answers by local broadcast; syncServicePlaylist and updatePlaylistView then hand it
 * to the service and the list. A bound AudioCacheService records downloads, and CacheSyncTask
 * reconciles those records with files on disk. Context-menu entries start downloads, playback
 * commands, a track-info dialog, sharing and a permission flow for setting system sounds. onStart
 * binds and registers everything that onStop releases.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player buttons and as the adapter's callback for row taps
 * and row context menus, so AudioListAdapter calls back into onPlaylistItemSelected and
 * onCreatePlaylistContextMenu with a row index.
 */
public class Audio609040 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate by
     * comparing full class names; it stays -1 when no entry matches. The share actions pass it to
     * ActivityNames.getTitle to name the screen.
     */
    int activityIndex = -1;

    /**
     * Shared starting value for the four feature switches below; each switch gates both its
     * context-menu entry and the matching branch of onContextItemSelected, so turning one off
     * hides and disables the action together.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationSoundEnabled = defaultEnabled;
    private boolean alarmSoundEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    /**
     * Request code used only for the system write-settings screen and matched in onActivityResult;
     * it differs from the storage-permission codes 1 to 3, which reuse the sound type numbers.
     */
    private final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * permissionRequestCode and pendingTrackIndex carry a pending set-as-sound request (type 1
     * ringtone, 2 notification, 3 alarm, plus the track index) across confirmation dialogs, the
     * settings screen and the permission prompt; -1 in either means nothing is pending, and
     * declined or finished requests reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * its text views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. These fields are filled by showTrackInfo or the file metadata
     * callback, read by onPrepareDialog, and written to and read back from the saved instance
     * state, so dialog 2 can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while loading dialog 3 is up; it is saved under
     * GettingTrackInfo so onCreate can tell a fetch was under way. trackInfoTask is the running
     * metadata task, cancelled by the loading dialog's cancel listener and by onDestroy.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * URI of the last stream whose page could not be parsed, set by onBadHtml; onPrepareDialog
     * skips a new fetch for that URI and shows empty stream info. volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadHtmlUri;
    /**
     * True while dialog 2 should be showing; its OK and cancel listeners clear it. onCreate also
     * treats it as a reason to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Tints for controls in the active and inactive look; applyColorTheme replaces both, and the
     * shuffle and repeat indicators pick one of them according to the current mode.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    private int toolbarColor;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * When true the options menu pins share as an always-visible action with its icon; when false
     * the share item is removed from the menu.
     */
    private boolean shareOptionVisible = true;
    /**
     * Text last written to the track-title view, kept even when the view is missing so
     * onSaveInstanceState can restore it and refreshPlayerUi and the receivers can tell whether
     * the no-track placeholder is showing.
     */
    private String statusText;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item, and it is set for
     * an expandable playlist. progressStartPending records a spinner request made before that menu
     * item existed, so onCreateOptionsMenu can start the spinner once it does.
     */
    private boolean needRefreshAction;
    private boolean progressStartPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports that the list comes through the playlist manager
     * rather than straight from resources; it gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Created with the activity on the main thread, so Runnables posted here by the metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows. The playlist manager's result can replace it, and
     * onServiceConnected can swap in the service's equivalent instance, after which both sides
     * share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Request to start the first track once a playlist and the service are both ready; onCreate
     * clears it, and updatePlaylistView or onServiceConnected consume it.
     */
    private boolean playFirstPending;
    private PendingDownload pendingDownload;
    private boolean progressVisible = false;
    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call whose connection may not have arrived yet, so onStart and playTrack don't bind twice
     * and onStop unbinds even before the connection lands.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connection this adopts or supplies the service's playlist, runs a pending auto-play
     * request once, and refreshes the controls and indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is this app's LocalBinder, whose serviceRef yields the AudioService
            // object itself, so the calls below are direct method calls on that object.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist checks so the seek bar, title and
            // buttons reflect the service as soon as it connects.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                // Blink the elapsed time while paused
                startBlinking();
            }
            // Try to get the playlist from the service
            if (playlist != null && audioService != null) {
                // Three outcomes: the service has no tracks and takes this list; it holds an
                // equivalent list, so this screen switches to the service's instance with its
                // index and state and tells the adapter; or it plays some other list, which is
                // left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service didn't return a playlist or an empty playlist;
                    // set the service playlist to this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service returned a non-empty matching playlist; use it
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent takes priority over
                // playFirstPending; either request is cleared once acted on, so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn after the playlist may have been replaced, using the
            // stored preference first through the resolve methods.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switches the cache service to audio_cache.dat. With no cache loaded it selects the
            // file with false; with a different file loaded, a nameless cache is replaced by
            // selectCache with true, while a named one is registered and saved under its own name
            // before switching.
            String filename = "audio_cache.dat";
            if (filename != null && filename.length() > 0) {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService.cache != null) {
                    if (!filename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.selectCache(filename, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.save(cacheService.currentFile);
                            cacheService.selectCache(filename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(filename, false);
                }
            }
            // A per-screen cache file is handed to AudioCacheLoader with the merge-and-delete flag
            // set, but only when the cache service has not flagged that name as missing and it is
            // not already the current file.
            String screenCacheFilename = "Audio609040_cache.dat";
            if (screenCacheFilename != null && screenCacheFilename.length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService, screenCacheFilename)
                    && !screenCacheFilename.equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.music.artist.extra.FILENAME", screenCacheFilename);
                intent.putExtra("com.example.music.artist.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Sync needs both the cache service and a playlist; startCacheSync returns at once if
            // the list hasn't arrived, and updatePlaylistView starts it when it does.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the elapsed-time view between visible and invisible; progressVisible holds
     * the visibility the next run applies. startBlinking schedules it and stopBlinking ends it and
     * leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * the elapsed text, with -1 shown as 0:00. It reposts itself only while isPlaying is true, so
     * a pause or stop ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Consumed by onServiceConnected or
     * updatePlaylistView, whichever first finds both the service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that brings the cache service's per-item records in line with the playlist,
     * the files in the cache directory and what the service is playing. It reads activity fields
     * from a worker thread, needs activity set before execute, and reports whether any record
     * changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio609040 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing happens until both the playlist and the cache service are available; the
            // result is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as readable here. When storage is neither, every
                // file check below fails, so kept items lose their keep flag and downloaded items
                // go back to NONE.
                boolean isExternalStorageReadable = "mounted".equals(externalStorageState)
                        || "mounted_ro".equals(externalStorageState);
                // Queued items are started only when DownloadPolicy allows it; otherwise they stay
                // QUEUED for a later pass.
                boolean allowDownload = DownloadPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays this playlist its current item is compared with each
                    // row; otherwise AudioItem.empty() is used, and isPlayingCurrentItem stays
                    // false so the play-state step at the end of the loop never runs.
                    boolean isPlayingCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingCurrentItem) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // isCancelled is checked before every item, so a newer sync started by
                    // startCacheSync stops this one between items.
                    for (int itemIndex = 0; itemIndex < size && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAudio = false;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are compared after AudioItem.normalizeUri and without
                                // regard to case, so addresses that differ only in case or in what
                                // normalizeUri removes count as the same track.
                                sameAudio = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept item must still have its file, and the keep flag is
                                // cleared when the file is gone. A DOWNLOADED item that is not yet
                                // kept is marked kept when its file exists and reset to NONE when
                                // it doesn't.
                                if (cacheItem.keep) {
                                    boolean itemExists = isExternalStorageReadable
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!itemExists) {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean itemExists = isExternalStorageReadable
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (itemExists) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State cacheItemState = cacheItem.state;
                                // QUEUED items are passed to downloadItem when downloads are
                                // allowed, except live streams and items that are not
                                // downloadable. A PLAYING or STREAMING record that does not belong
                                // to the service's current track is set to STOPPED.
                                if (allowDownload && cacheItemState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.State.PLAYING
                                        || cacheItemState == CacheItem.State.STREAMING)
                                        && (!isPlayingCurrentItem || !sameAudio)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track the record follows the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                            // player state leaves the record untouched and goes to the next item
                            // without setting changed.
                            if (isPlayingCurrentItem && sameAudio) {
                                CacheItem.State cacheItemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheItemState = CacheItem.State.STREAMING;
                                    } else {
                                        cacheItemState = CacheItem.State.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheItemState = CacheItem.State.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, cacheItemState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: nothing is queued for download
                    // and no play state changes. Items needing no update continue early, and each
                    // item that reaches the bottom of the loop sets changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean itemExists = isExternalStorageReadable
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (itemExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean itemExists = isExternalStorageReadable
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (itemExists) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any record was written, which tells onPostExecute to redraw the list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        CacheSyncTask() {
        }
    }


    /**
     * Runs a fresh CacheSyncTask once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        if (this.audioCacheService == null || this.playlist == null) {
            return;
        }
        // Only one sync runs at a time: the previous task is cancelled with interruption and a new
        // instance created, since an AsyncTask instance can execute only once.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Returns audio_event, built from the lowercased type name.
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file by that name
     * exists in the cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is granted. With storage
     * write permission it calls setAsSound at once, mapping type 1, 2 and 3 to the ringtone,
     * notification and alarm constants. Without it, the system prompt is raised with type as the
     * request code, so onRequestPermissionsResult receives the same number; a rationale dialog
     * comes first when Android asks for one.
     */
    private void requestSetSoundPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // One listener serves both buttons: only the positive button goes on to the system
                // prompt, and the negative button, any other button or a cancel discards the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio609040.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset right after an immediate set, because no permission callback will follow to
            // clear the pending request.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio609040_playlist.json with maxAgeMillis as the
     * maximum age. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.action.LOAD", null, this, Audio609040_PlaylistManager.class);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILENAME", "Audio609040_playlist.json");
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Row tap from the adapter; negative indexes are ignored, and any other index goes to
     * playTrack.
     */
    @Override
    public final void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the track-info fields for a live stream and replaces loading dialog 3 with dialog 2.
     * The work is posted to handler so it runs on the UI thread when called from a task callback.
     * Without metadata only the item title is shown; with it, the title gains the server title
     * after a blank line and the stream section lists status, listeners, peak, maximum and bitrate
     * on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The fetch has ended, so the task and item are cleared first; cancelling dialog 3 after
        // this point finds no task to stop.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String message;
                    removeDialog(3);
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        message = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Radio One and server title Night Mix give Radio One,
                        // an empty line, then Night Mix. An empty server title leaves just Radio
                        // One.
                        if (info.getServerTitle().length() > 0) {
                            message = item.title + lineSeparator + lineSeparator + info.getServerTitle();
                        } else {
                            message = item.title;
                        }
                        trackInfoTitle = message;
                        // A non-zero streamStatus reads as online; the listener counts and bitrate
                        // are inserted into their format strings in this fixed order.
                        message = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = message;
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the button takes the active tint; any other mode restores the plain shuffle
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's, shows it on the
     * indicator, stores it under PLAYLIST_MODE and shows toastText if it is non-empty. Turning
     * shuffle on reshuffles this list and then gives the service a copy of the same order when
     * sizes agree, so both walk the tracks alike.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    // The order is copied only when the service list is empty or has as many items
                    // as the order. Example: a 10-entry order is copied to a 10-track service
                    // list, while a service list of 8 tracks is shuffled on its own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // getSavedShuffleMode reads this back with valueOf, so the stored text must be an
                // exact constant name; commit writes it synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the active
     * tint; OFF and any other mode show the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator and stores the
     * mode under REPEAT_MODE for resolveRepeatMode; toastText is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11 to 19 as onContextItemSelected
     * handles them, each where its handler can act. Invalid indexes get no entries. The ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // A row counts as the service's track only when the service holds an equivalent
                // list and this row is that list's current index; pause, resume, stop and restart
                // depend on it.
                boolean isServiceTrack = this.audioService != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                if (isServiceTrack) {
                    if (this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    } else if (this.audioService.isPaused()) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_resume);
                    }
                    if (!this.audioService.isStopped()) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
                    }
                }
                // Play appears for every other row, and for the current row once the service has
                // stopped.
                if (!isServiceTrack || this.audioService.isStopped()) {
                    contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service the state counts as NONE, so the two download
                    // entries are offered.
                    CacheItem.State cacheState = this.audioCacheService != null
                            ? this.audioCacheService.getItem(item.uri).state : CacheItem.State.NONE;
                    if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (this.audioCacheService != null && this.audioCacheService.isItemCached(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null URI other than the last one whose page failed to parse; a null URI never
     * counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtmlUri);
    }

    /**
     * First stage of setting a sound when the app may not change system settings: after a
     * confirmation dialog it opens the system write-settings screen for this package, and
     * onActivityResult picks up the stored type and index when the user comes back.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.allevan.music.CHRISTOPHERMARTIN"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service holds a list other than this screen's, the new list must be equivalent to it or the
     * method returns; the current index is carried over by the service's own index when it still
     * points at the playing item, else by an equal item, else by a URI compared without case.
     * Player state is copied and the new list replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the service already holds a list equal to this screen's current one, the
                // index search is skipped and only the state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on an unrelated list; it keeps that list and nothing is
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 4 but its item 4 is no longer
                    // the playing item, so the new list is searched; if the playing item sits at
                    // 6, the new list's current index becomes 6. When nothing matches, index stays
                    // -1 and the new list keeps its own index.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, first by item, then by URI
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // With no service list there is no state to copy, and the new list goes to the service
            // as it is; the retry count starts again at 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the text of the one on
     * screen instead of queuing another; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the two tints and applies them. The value -1 selects the theme path, taking the active
     * tint from the icon color of the toolbar theme when that attribute resolves; any other value
     * is used directly. The inactive tint starts equal to the active one and is refined from the
     * toolbar theme.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTintColor = ThemeUtils.getIconColor(ThemeUtils.resolveThemeStyle(this, themeId));
            }
        } else {
            this.activeTintColor = primaryColor;
        }
        this.inactiveTintColor = this.activeTintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), this.activeTintColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTintColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeTintColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Both indicators start with the inactive tint here; the mode-dependent tint comes
            // from updateShuffleIndicator and updateRepeatIndicator.
            shuffleIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeTintColor);
        }
    }

    /**
     * Validates a track and hands it to SetRingtoneService with the playlist folder and the
     * RingtoneManager type. It refuses with a long toast when external storage isn't mounted
     * read-write, when the playlist or item is missing, when the item is a live stream, and for
     * ringtones on a device with no phone radio.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            String errorMsg = "";
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                } else {
                    errorMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMsg = getString(R.string.error_no_playlist);
            }
            if (errorMsg.length() > 0) {
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached in its field; the lookup repeats on later
     * calls while it is not found. The other text setters follow the same pattern.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a track through the service. The playlist index is set first and the row is then
     * fetched from the adapter; with no adapter or no item the method stops after moving the
     * index. Otherwise the service gets this playlist and a play intent with the index, and the
     * controls refresh at once when bound or in onServiceConnected after a bind.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not yet bound, the same intent is used to bind with BIND_AUTO_CREATE. The
            // UI refresh then waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) are
     * accepted and anything else throws, so callers must map menu group 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609040_activity_title);
    }

    /**
     * statusText is updated even when the view can't be found, so the saved state and the
     * placeholder checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with the current modes and this class name, stores it in the
     * playlist manager through setCurrentPlaylist, and asks the manager to fill it from the four
     * track resource arrays and save it to the JSON file. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609040_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio609040/playlist_0";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio609040_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609040_track_files);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609040_track_titles);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609040_track_descriptions);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609040_track_types);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILENAME", "Audio609040_playlist.json");
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * later, then restores the scroll position and reconciles the cache. A pending auto-play index
     * or first-track request runs only if the service is stopped, or paused on a different list,
     * so a track already playing or paused in this list is not restarted; either way the request
     * is consumed. Without a service it waits for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.playFirstPending = false;
                return;
            }
            if (this.playFirstPending) {
                boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                this.playFirstPending = false;
            }
        }
    }


    /**
     * Preferences file named after AudioActivity that holds PLAYLIST_MODE and REPEAT_MODE; the
     * list scroll position is kept in this activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.allevan.music.CHRISTOPHERMARTIN.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored preference; the playlist, then the service, then OFF are consulted only
     * if that lookup yields null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default when nothing is stored. valueOf throws
     * IllegalArgumentException for text that isn't a constant name, so only values written by
     * setRepeatMode through name() belong under this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * constant-name rule.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving 0 when no row is fully visible (-1), together
     * with the playlist's player state name and current index, in this activity's private
     * preferences. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list equivalent to this screen's by isSameAs rather than by
     * identity; most service-driven UI updates are skipped otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The same listener is attached to both buttons and tells them apart by its which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service plays and its list is this
     * screen's, play in every other case.
     */
    private void updatePlayPauseButtons(boolean audioServicePlaying) {
        boolean playing = audioServicePlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the flow continues to the storage-permission stage with the stored type and index;
     * if access is still refused, the request is dropped. The base class is called for every
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                        requestSetSoundPermission(this.permissionRequestCode, this.pendingTrackIndex);
                        break;
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist, with player type 0.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list redraws to show the new
                // current row, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the resolved mode, with a toast
                // naming the new state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (resolveRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a playlist context entry: the item id is the track index and the group id the
     * action, as set in onCreatePlaylistContextMenu. Handled groups return true, while unknown
     * groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first check write-settings access: with it the
                    // storage-permission stage runs directly, without it the settings screen is
                    // requested first. The group number becomes the pending request type.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share sends a plain-text SEND intent with the row's now-playing text,
                    // falling back to a listening-to line with the screen title; a missing
                    // playlist or item shows an error toast instead.
                    if (this.shareEnabled) {
                        intent = null;
                        String statusText = "";
                        String errorText = "";
                        if (this.playlist != null) {
                            AudioItem trackInfo = this.playlist.getItem(index);
                            if (trackInfo != null) {
                                statusText = getNowPlayingText(trackInfo);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                errorText = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorText = getString(R.string.error_no_playlist);
                        }
                        if (errorText.length() > 0) {
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for the loading dialog reads trackInfoItem to start
                            // the metadata fetch.
                            this.trackInfoItem = trackInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem download = this.playlist.getItem(index);
                        if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                            // Download-and-play builds a PendingIntent that makes AudioService
                            // play this index, and hands it to the cache service as the autoplay
                            // action. Each PendingIntent gets its own code from
                            // RequestCodes.next(), so it is not matched to the nested load intent
                            // or to an earlier one.
                            int requestCode = RequestCodes.next();
                            String title = download.title;
                            Intent playTrackIntent = new Intent("com.allevan.music.CHRISTOPHERMARTIN.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                // The play intent also carries the playlist id, the manager
                                // prefix, an optional title and a PendingIntent that loads
                                // Audio609040_playlist.json through the playlist manager.
                                playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYLIST_MANAGER_PREFIX", Audio609040_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio609040_PlaylistManager.createLoadIntent(this, "Audio609040_playlist.json");
                            playTrackIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                            if (playIntent != null) {
                                AudioCacheService cacheService = this.audioCacheService;
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service with the same URI and autoplay data.
                                if (cacheService != null) {
                                    cacheService.download(download.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.example.music.artist.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.music.artist.extra.FROM_URI", download.uri);
                                    intent.putExtra("com.example.music.artist.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.music.artist.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem download = this.playlist.getItem(index);
                        if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                            // Plain download takes the same two routes with autoplay off and no
                            // play intent.
                            AudioCacheService cacheService = this.audioCacheService;
                            if (cacheService != null) {
                                cacheService.downloadItem(download.uri);
                                break;
                            } else {
                                intent = new Intent("com.example.music.artist.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.music.artist.extra.FROM_URI", download.uri);
                                intent.putExtra("com.example.music.artist.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        if (cacheService != null) {
                            AudioItem download = this.playlist.getItem(index);
                            if (download != null) {
                                String uri = download.uri;
                                // A cancel goes to FileDownloader only while the item is QUEUED or
                                // DOWNLOADING, carrying the URI, the current time and the current
                                // cache file name; other states send nothing.
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.State itemState = cacheService.cache.getState(uri);
                                    if (itemState == CacheItem.State.QUEUED || itemState == CacheItem.State.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.example.music.artist.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.example.music.artist.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.example.music.artist.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.example.music.artist.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                        cacheService.startService(cancelIntent);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play and resume share one path: both go through playTrack with the row
                    // index.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the row is the service's current track in
                        // an equivalent list; otherwise nothing is sent.
                        boolean runCommand = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (runCommand) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean runCommand = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (runCommand) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean called = false;
                        // Restart seeks the service's current track to 0; whenever a cache service
                        // is bound the row's recorded size is also set to 0. The list redraws when
                        // either step ran.
                        boolean runCommand = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (runCommand) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
                            }
                            called = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
                            called = true;
                        }
                        if (called) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                    break;
                case 19:
                    // Delete goes straight to a bound cache service, or else through a DELETE
                    // intent carrying the URI.
                    if (this.playlist != null) {
                        AudioItem download = this.playlist.getItem(index);
                        if (download != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(download.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.example.music.artist.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.example.music.artist.extra.FROM_URI", download.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores dialog and title state, and obtains the
        // playlist; the views must exist and have listeners before any playlist arrives through
        // updatePlaylistView.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609040_activity_title);
        // The stub is inflated with NO_ID so the inflated layout keeps its own id, which
        // onToolbarSwatchReady uses to find the controls bar; a failed inflate hides the stub.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Example: with package com.allevan.music.CHRISTOPHERMARTIN and an entry Audio609040, the
        // entry matches this class's full name and its position becomes activityIndex; with no
        // match it stays -1.
        if (this.activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String packageName = getPackageName() + ".";
            int length = activityClassNames.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!activityName.equals(packageName + activityClassNames[index])) {
                        index++;
                    } else {
                        this.activityIndex = index;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // trackInfoAlive becomes true when a metadata fetch was running at save time; together
        // with showingTrackInfo it forces a fresh playlist load below.
        boolean trackInfoAlive = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtmlUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoAlive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent, is played once both the
            // service and the playlist are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While the playlist manager is busy with an earlier load or expand, no new request is
        // made and the running job's broadcast delivers the list. Otherwise an expandable list is
        // loaded through the manager, and a fixed list is built here from the four resource arrays
        // and shown at once.
        if (!Audio609040_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day. A screen restoring the track-info dialog passes 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoAlive) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio609040/playlist_0";
                expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio609040_track_files), resources.getStringArray(R.array.Audio609040_track_titles), resources.getStringArray(R.array.Audio609040_track_descriptions), resources.getStringArray(R.array.Audio609040_track_types));
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.activityClassName = getClass().getName();
                this.playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            // When the activity is recreated during a manager job, flags read from the saved state
            // are kept; on a fresh start they are recomputed. An expand still in progress restarts
            // the spinner, which waits for the menu if needed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio609040_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.load(this, findViewById(R.id.contentAdLayout));
        // The starting rotation is recorded and the theme tints applied; passing -1 makes
        // applyColorTheme take the tint from the toolbar theme.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in an inflated layout whose OK and cancel
     * both clear showingTrackInfo, and 3 is an indeterminate loading dialog. Their contents are
     * set in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task and forgets the item, and
                        // removeDialog discards the dialog so the next showDialog(3) builds and
                        // prepares it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; its reference lets the
        // spinner be attached, and a spinner requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled, and the item and service references are dropped
        // before the base class tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text when the service has a prepared
            // track, skipping the no-track placeholder and appending the URI of a remote item;
            // without one it uses the playlist's current item, and as a last resort the screen
            // title.
            case R.id.share:
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String streamTitle = this.audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0) {
                        if (!streamTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, streamTitle);
                        }
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices need a playlist; without one handled stays false and the item goes to
            // the base class.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, so restoreListPosition can return to it
            // when the expanded playlist arrives through updatePlaylistView.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2 it writes the title, using a
     * placeholder when empty, and shows artist, album, year, stream info and description each with
     * its heading and divider only when its text is non-empty. For 3 it starts the metadata fetch
     * for trackInfoItem and routes every outcome back through handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        String titleText;
        View heading, line;
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        titleText = this.trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has laid out its text; scrolling earlier would have no
                            // content height to scroll into.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (this.trackInfoItem != null) {
                    final AudioItem infoItem = this.trackInfoItem;
                    // Live streams get server statistics from StreamMetadataTask unless this URI
                    // is the last one whose page failed to parse; then the empty result is shown
                    // straight away and no request is made.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewBadHtml(infoItem.uri)) {
                            this.trackInfoItem = infoItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new GetTracksMetaDataListener() {
                                @Override
                                public final void onException(Exception e) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio609040.this, R.string.error_unable_to_get_stream_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                }

                                @Override
                                public final void onMetaData(final StreamMetadata metaData) {
                                    trackInfoTask = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(infoItem, metaData);
                                            }
                                        });
                                    }

                                }

                                // A page that can't be parsed still opens the dialog with only the
                                // title, through onMetaData with an empty result, plus a warning
                                // toast; the URI is remembered so the next request for it skips
                                // the fetch.
                                @Override
                                public final void onBadHtml(final String url) {
                                    lastBadHtmlUri = url;
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    this.onMetaData(StreamMetadata.empty());
                                    if (Audio609040.this.handler != null) {
                                        Audio609040.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Toast.makeText(Audio609040.this, R.string.warning_invalid_html, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                            break;
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                            break;
                        }
                    }
                    // Non-stream items have their tags read instead, from an asset or from the
                    // URI, with one listener shared by both paths.
                    this.trackInfoItem = infoItem;
                    GetAudioMetaDataListener metaDataListener = new GetAudioMetaDataListener() {
                        @Override
                        public final void onException(Exception e) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio609040.this, getString(R.string.error_unable_to_get_track_info, infoItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onMetaData(final Bundle bundle) {
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String artistText = bundle.getString("android.media.metadata.ARTIST");
                                        String yearText = bundle.getString("android.media.metadata.YEAR");
                                        trackInfoTitle = infoItem.title;
                                        trackInfoArtist = artistText;
                                        trackInfoAlbum = bundle.getString("android.media.metadata.ALBUM");
                                        trackInfoYear = yearText;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        // Loading dialog 3 is removed before dialog 2 is shown, so
                                        // the two never stack.
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metaDataListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = infoItem.uri;
                            // Assets inside a playlist folder are opened by path. Example: folder
                            // tracks and URI one.mp3 open tracks/one.mp3, while a null or empty
                            // folder leaves the URI unchanged. An asset that can't be opened ends
                            // the fetch with a toast.
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio609040.this, getString(R.string.error_unable_to_get_track_info, infoItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        // Any item that isn't an asset goes to FileMetadataTask with its URI.
                        FileMetadataTask fileTask = new FileMetadataTask(metaDataListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{infoItem.uri});
                        break;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio609040.this, R.string.error_no_item_selected, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the resolved modes each time the
     * menu opens, so the radio marks follow button presses made since.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int menuItemId;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleSubMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = resolveRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission prompt raised with the sound type as its code. Codes 1 and
     * 2 map to the ringtone and notification constants and 3 to TYPE_ALARM, and a grant sets the
     * pending track. Granted or not, the pending request is cleared afterwards; other codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED expands again from resources, SAVED reloads the file with a one-day
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ContentAds.refresh();
            LoadStatus status = Audio609040_PlaylistManager.getStoredStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads, including LastBad7Html exactly as spelled. The
     * dialog scroll offset is read from the live view only while dialog 2 is showing; otherwise no
     * offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtmlUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless bound or a bind is pending, binds the cache service,
     * registers the three local receivers once each, and refreshes the controls. onStop reverses
     * every step, so each bind or registration added here needs its counterpart there.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The audio service is bound with the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it isn't running.
            Intent audioServiceIntent = new Intent("com.allevan.music.CHRISTOPHERMARTIN.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.allevan.music.CHRISTOPHERMARTIN.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list when no manager job is running, cancels the cache sync, unbinds
     * both services, unregisters the receivers, forgets cached views and stops the spinner. The
     * bound flags are cleared here because onServiceDisconnected is not called for a normal
     * unbind.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio609040_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Shows the spinner as the refresh item's action view; with no menu item yet it sets
     * progressStartPending so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        this.progressStartPending = pending;
    }

    /**
     * Removes the spinner and clears any pending start, so a later menu creation does not show it
     * again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Colors the controls bar with the vibrant color when one is supplied, -1 meaning none, and
     * retints the controls from the foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the controls in line with the service. When the service is missing or plays another
     * list, everything resets to 0:00, the no-track title and the play button. Otherwise, for a
     * prepared track, the seek bar gets duration and position, the title is replaced only when
     * absent or the placeholder, and the once-a-second progress loop starts while playing. A new
     * seek-bar listener is attached on every call.
     */
    private void refreshPlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    int duration;
                    String totalTimeText = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE job, which writes Audio609040_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.action.SAVE", null, this, Audio609040_PlaylistManager.class);
        intent.putExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.FILENAME", "Audio609040_playlist.json");
        Audio609040_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Posts the first blink after the blinker's interval and marks it running, so repeated calls
     * while paused don't post it twice.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.task, this.blinker.intervalMillis);
                this.blinker.running = true;
            }
        }
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Requires storage mounted read-write, unlike CacheSyncTask, which also accepts read-only
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE means no
     * voice radio, and then the ringtone entry is hidden and ringtone requests are refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text for a track, wrapped in the listening_to string. A titled item adds
     * album, year and source in parentheses, separated by commas and skipping empty ones, and a
     * remote item appends its URI after a space. An untitled item uses its URI, and a null item
     * leaves the title empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String source = item.source;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasSource = source != null && source.length() > 0;
                // Example: title Song, album Best, no year and source Web give Song (Best, Web);
                // with only a year, the parentheses hold just that year.
                if (!hasAlbum && !hasYear && !hasSource) {
                    // No extra info to add
                } else {
                    // At least one of the extra items exists
                    String extraInfo = title + " (";
                    if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                        if (hasSource) {
                            extraInfo = extraInfo + ", " + source;
                        }
                    } else {
                        if (hasYear) {
                            extraInfo = extraInfo + year;
                            if (hasSource) {
                                extraInfo = extraInfo + ", " + source;
                            }
                        } else {
                            if (hasSource) {
                                extraInfo = extraInfo + source;
                            }
                        }
                    }
                    title = extraInfo + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    // A class to receive important broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // We are not syncing to the service, so ignore updates
                return;
            }

            // STATE_CHANGED carries the state name, turned into the enum with valueOf.
            AudioService.State current = null;

            if ("com.allevan.music.CHRISTOPHERMARTIN.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.STATE");
                intent.getIntExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.PLAYER_TYPE", 0);

                current = AudioService.State.valueOf(stateString);

                // Preparing shows the now-playing text and pause button with time at 0:00; Playing
                // refreshes all controls; Paused shows play and blinks the elapsed time; Stopped
                // resets seek bar and time, shows play, and blanks a real title while keeping the
                // placeholder. Every state change then redraws the list.
                switch (current) {
                    case Preparing:
                        if (audioService != null) {
                            // Write into the track title text view
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder. While the service is stopped, a
                // non-empty text is blanked when a real title is showing.
                String trackTitle = intent.getStringExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; an error without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.allevan.music.CHRISTOPHERMARTIN.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // A class to receive important broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // A class that the playlist manager broadcasts back to when it's done
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // serviceFollowsList is taken before the field is replaced. It is true when the
                // service has no playlist or holds one equivalent to the old list, and in that case
                // the service is moved onto the new list below.
                boolean serviceFollowsList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Modes are resolved before the list is replaced, so the new list takes the stored
                // choices rather than those saved inside it.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio609040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // A loaded list is written back through the manager; an expanded one is not,
                    // because the expand request already sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        // Blink the elapsed time while paused
                        startBlinking();
                    }
                }
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollowsList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio609040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.allevan.music.CHRISTOPHERMARTIN.Audio609040.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the reason for the failure
                String failReason = intent.getStringExtra("com.allevan.music.CHRISTOPHERMARTIN.PlaylistManager.extra.STATUS");
                if (failReason != null) {
                    // Only ERROR_EXPANDING needs handling here: it stops the spinner that
                    // expandPlaylist started.
                    LoadStatus status = LoadStatus.valueOf(failReason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
