/*
 * Covers how Audio609040_PlaylistManager handles the saved list file: a first load that finds
 * nothing and expands the list, fresh and stale reloads, a refresh, a cancel, a failed save, and a
 * PlaylistStore save and load round trip. Each test takes a new Host and subscribes with record()
 * to the manager's local broadcasts before acting. It then compares the sequence it heard, the
 * stored LoadStatus, the rows on screen and the JSON file on disk. The helpers read and write that
 * file directly, so tests can age it or change its fields before a launch.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String NAME = "Audio609040_playlist.json";
    /**
     * The six rows the list expands to, in order, with the two encore rows after the first four
     * entries.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning Bell", "Evening Chime", "Remote Tune",
            "Live Radio", "Evening Chime (encore)", "Remote Tune (encore)");

    @Test
    public void firstStartFindsNoSavedListThenExpandsShowsAndSavesIt() throws Exception {
        Host host = new Host();
        // Recording starts before launch so the very first broadcast is caught.
        List<String> heard = record(host.app);
        Activity activity = host.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, titles(activity));
        // The saved file holds one JSON item per row.
        assertEquals(EXPANDED.size(), saved(host.app).getJSONArray("items").length());
        assertEquals(LoadStatus.SAVED, Audio609040_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void laterStartWithinADayShowsTheSavedListOnItsCurrentTrack() throws Exception {
        Host host = new Host();
        // leave lets the screen save the list on the way out, so the file exists for the edits
        // below.
        leave(host);
        JSONObject json = saved(host.app);
        // Setting currentIndex to 2 and renaming the first item show whether the screen used the
        // file rather than a new expansion: row 0 must carry the changed title and the marker must
        // sit on row 2.
        json.put("currentIndex", 2).getJSONArray("items").getJSONObject(0).put("title", "Bell as saved");
        write(host.app, json);
        List<String> heard = record(host.app);
        Activity later = host.launch().get();
        // Even a load from the file is followed by a save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        String screen = Host.describe(later);
        assertTrue(screen, screen.startsWith("  Bell as saved\n  Evening Chime\n> Remote Tune\n"));
    }

    @Test
    public void laterStartAfterADayExpandsTheListAgain() throws Exception {
        Host host = new Host();
        leave(host);
        JSONObject json = saved(host.app);
        long savedAt = json.getLong("timestamp");
        // 90000000 ms is 25 hours, past the one day within which a saved list stays fresh under
        // the default, so the launch expands the list again and the changed title is gone.
        json.put("timestamp", savedAt - 90000000L).getJSONArray("items").getJSONObject(0).put("title", "Bell as saved");
        write(host.app, json);
        List<String> heard = record(host.app);
        Activity later = host.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, titles(later));
        // The new save rewrites the file with a timestamp no older than the original.
        assertTrue(saved(host.app).getLong("timestamp") >= savedAt);
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() throws Exception {
        Host host = new Host();
        Activity activity = host.launch().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        List<String> heard = record(host.app);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view; it is cleared once the
        // work has settled.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void aSavedListIsFreshFromZeroToItsMaxAgeUnlessTheMaxAgeIsZero() throws Exception {
        Host host = new Host();
        // 86400000 ms is one day.
        long day = 86400000L;
        // Traced: one minute under a day is fresh and one minute over is stale, and a timestamp a
        // minute in the future is stale too. Two minutes against a one-minute max age is stale,
        // while a max age of zero keeps even a ten-day-old file fresh.
        assertEquals(LoadStatus.FRESH, loadAged(host, day - 60000L, null));
        assertEquals(LoadStatus.STALE, loadAged(host, day + 60000L, null));
        assertEquals(LoadStatus.STALE, loadAged(host, -60000L, null));
        assertEquals(LoadStatus.STALE, loadAged(host, 120000L, 60000L));
        assertEquals(LoadStatus.FRESH, loadAged(host, 10 * day, 0L));
    }

    @Test
    public void aCancelledLoadPublishesNothing() throws Exception {
        Host host = new Host();
        // The file holds only a timestamp and an id.
        write(host.app, new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", "Audio609040/playlist_0"));
        Playlist current = new Playlist("current", null);
        Audio609040_PlaylistManager.setCurrentPlaylist(current);
        List<String> heard = record(host.app);
        Audio609040_PlaylistManager manager = host.service(Audio609040_PlaylistManager.class);
        // The cancel comes on the main thread; the load is the worker's job.
        manager.onStartCommand(new Intent(Audio609040_PlaylistManager.ACTION_CANCEL), 0, 1);
        // Calling onHandleIntent directly runs the load after the cancel has been taken.
        manager.onHandleIntent(Audio609040_PlaylistManager.createLoadIntent(host.app, NAME));
        host.settle();
        // The only broadcast is the cancel error, and the current playlist object stays in place.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertSame(current, Audio609040_PlaylistManager.getCurrentPlaylist());
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio609040_PlaylistManager.getStoredStatus(host.app));

        // A cancel that comes while the file is read ends the read with nothing loaded.
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The wrapper flips the store's state when the file is opened, so the cancel lands in the
        // middle of the read.
        store.load(new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
                return super.openFileInput(name);
            }
        }, NAME);
        assertTrue(store.isCancelled());
        assertNull(store.data);
    }

    @Test
    public void aSaveThatCannotWriteItsFileEndsInErrorSaving() throws Exception {
        Host host = new Host();
        // A directory made at the file's own path makes opening it for writing fail, so the save
        // ends in an error while the expanded list still shows.
        assertTrue(host.app.getFileStreamPath(NAME).mkdirs());
        List<String> heard = record(host.app);
        Activity activity = host.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), heard);
        assertEquals(LoadStatus.ERROR_SAVING, Audio609040_PlaylistManager.getStoredStatus(host.app));
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void aSavedPlaylistLoadsBackWithEveryField() throws Exception {
        Host host = new Host();
        Playlist playlist = new Playlist("Audio609040/playlist_0", "Evening");
        playlist.folder = "Elsewhere";
        AudioItem live = new AudioItem("http://localhost:8765/stream", "Live Radio", null, AudioItem.Type.LIVE);
        live.album = "Nights";
        live.year = "1999";
        live.source = "Station";
        playlist.items = new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("morning_bell.wav", "Morning Bell", "A bell at dawn.", AudioItem.Type.AUDIO), live));
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 0);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playerState = AudioService.State.Paused;
        playlist.audioSection = "audio";
        playlist.host = "localhost";
        playlist.urlSections = new String[] {"music", "evening"};
        playlist.fileExtension = "m3u";
        // One store saves and another loads, and the Playlist built from the loaded store has to
        // match on every field the file format carries.
        Playlist.PlaylistStore saving = new Playlist.PlaylistStore(playlist);
        saving.save(host.app, NAME);
        Playlist.PlaylistStore loading = new Playlist.PlaylistStore();
        loading.load(host.app, NAME);
        Playlist loaded = new Playlist(loading, host.app);

        assertEquals(saving.timestamp, loading.timestamp);
        // Comparing two lists checks every field in one assertion, with the expected current index
        // given as the literal 1.
        assertEquals(Arrays.asList(playlist.id, playlist.title, playlist.folder, playlist.items, 1, playlist.shuffleOrder,
                playlist.shuffleMode, playlist.repeatMode, playlist.playerState, playlist.audioSection, playlist.host,
                playlist.fileExtension),
                Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.items, loaded.getCurrentIndex(), loaded.shuffleOrder,
                loaded.shuffleMode, loaded.repeatMode, loaded.playerState, loaded.audioSection, loaded.host,
                loaded.fileExtension));
        // urlSections is an array, and an array's equals is identity, so it is compared element by
        // element outside the lists.
        assertArrayEquals(playlist.urlSections, loaded.urlSections);
    }

    /** The status a LOAD of a list saved age ms ago ends in; no max age is the manager's default. */
    private static LoadStatus loadAged(Host host, long age, Long maxAge) throws Exception {
        // The timestamp is set age ms before now, so a negative age puts it in the future.
        write(host.app, new JSONObject().put("timestamp", System.currentTimeMillis() - age).put("id", "Audio609040/playlist_0"));
        Intent intent = new Intent(Audio609040_PlaylistManager.ACTION_LOAD, null, host.app, Audio609040_PlaylistManager.class)
                .putExtra(Audio609040_PlaylistManager.EXTRA_FILENAME, NAME);
        // Leaving the extra out lets the manager apply its own default.
        if (maxAge != null) {
            intent.putExtra(Audio609040_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge.longValue());
        }
        host.app.startService(intent);
        host.settle();
        // The result is read from the stored status after settle, not from a broadcast.
        return Audio609040_PlaylistManager.getStoredStatus(host.app);
    }

    /** Starts the screen and leaves it, as a user does; it saves its list on the way out. */
    private static void leave(Host host) {
        ActivityController<Activity> controller = host.launch();
        controller.pause().stop();
        host.settle();
    }

    /** The manager's broadcasts from now on, each as its action's last part and any status. */
    private static List<String> record(Context context) {
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio609040_PlaylistManager.ACTION_LOADED, Audio609040_PlaylistManager.ACTION_NOT_LOADED,
                Audio609040_PlaylistManager.ACTION_EXPANDED, Audio609040_PlaylistManager.ACTION_SAVED, Audio609040_PlaylistManager.ACTION_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio609040_PlaylistManager.EXTRA_STATUS);
                String action = intent.getAction();
                // Keeps only what follows the action's last dot, plus the status after a space
                // when there is one: an action ending in PLAYLIST_NOT_LOADED with status NOT_FOUND
                // becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    /** Every row's title, shown or scrolled off. */
    private static List<String> titles(Activity activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private static JSONObject saved(Context context) throws Exception {
        // Reads the whole file from the app's private files directory and decodes it as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(NAME).toPath()), "UTF-8"));
    }

    private static void write(Context context, JSONObject json) throws Exception {
        // MODE_PRIVATE replaces earlier content rather than appending, so the file holds just this
        // JSON.
        try (FileOutputStream out = context.openFileOutput(NAME, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
