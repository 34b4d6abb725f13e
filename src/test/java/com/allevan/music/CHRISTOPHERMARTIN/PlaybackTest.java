/*
 * Drives the player screen through a Robolectric activity and checks the bar, the rows and the
 * AudioService state after taps, clicks, menu choices and simulated time. Each test first calls
 * launch, which gives every media source a duration on the shared Host before starting the
 * activity. It then acts through tap, click or menu clicks and lets Host.advance move playback on.
 * The Host field is the state the helpers share. Tests that need a fresh start replace it and call
 * launch again, so the helpers always reach the current activity and service.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The player bar and its controls, through the screen, with the service playing. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Replaced in the tests that restart the app, so every helper below reads this field rather
     * than keeping its own copy.
     */
    private Host host = new Host();
    /**
     * Kept so tests can walk the activity through pause, stop, restart and destroy.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    /**
     * Durations are set before host.launch so the players created afterwards see them; 61000 ms
     * shows as 1:01 and 45000 ms as 0:45 on the bar. The six rows use only these four sources: the
     * timing test below shows the encore rows playing the evening chime and remote tune sources.
     */
    private Activity launch() throws IOException {
        host.setDuration("morning_bell.wav", 61000);
        host.setDuration("evening_chime.wav", 45000);
        host.setDuration("http://localhost:8765/remote_tune.wav", 125000);
        host.setDuration("http://localhost:8765/stream", 300000);
        controller = host.launch();
        return activity = controller.get();
    }

    /**
     * Uses the laid-out child at that position, so only rows on screen can be tapped; an index
     * past the child count gives null and the click throws.
     */
    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Keeps the bar lines from "title: " on and drops the row list above them; if the text had no
     * such line, indexOf would give -1 and substring would throw.
     */
    private String bar() {
        String text = Host.describe(activity);
        return text.substring(text.indexOf("title: "));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() throws IOException {
        launch();
        // Row 1 is Evening Chime, so the marker moves to it and the bar shows its 45000 ms length
        // as 0:45.
        tap(1);
        // Three seconds of simulated time show as 0:03 elapsed.
        host.advance(3000);
        assertEquals("  Morning Bell\n> Evening Chime\n  Remote Tune\n  Live Radio\n"
                + "title: Evening Chime\ntime: 0:03 / 0:45\nshowing: pause\n", Host.describe(activity));
    }

    @Test
    public void playPauseAndStopAndTheElapsedTimeBlinksWhilePaused() throws IOException {
        launch();
        // With no row tapped, play starts the first row, Morning Bell.
        click(R.id.play);
        host.advance(2000);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms later.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Elapsed holds at 0:02 while paused, and resuming for one more second reaches 0:03.
        assertEquals("title: Morning Bell\ntime: 0:02 / 1:01\nshowing: play\n", bar());
        click(R.id.play);
        host.advance(1000);
        assertEquals("title: Morning Bell\ntime: 0:03 / 1:01\nshowing: pause\n", bar());
        // Stop comes from the options menu; afterwards the title is empty but the total still
        // reads 1:01.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service().isStopped());
        assertEquals("title: \ntime: 0:00 / 1:01\nshowing: play\n", bar());
    }

    @Test
    public void previousAndNextMoveTheServiceOnThisListAndOtherwiseOnlyTheSelection() throws IOException {
        launch();
        tap(0);
        // Next from row 0 gives row 1. The two previous steps then go to row 0 and wrap to row 5,
        // Remote Tune (encore), and the service keeps playing.
        click(R.id.next);
        assertEquals("title: Evening Chime\ntime: 0:00 / 0:45\nshowing: pause\n", bar());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Remote Tune (encore)", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        // Once the service holds another playlist, next on this screen moves only the selection,
        // wrapping it from row 5 to row 0, while the service keeps that list and its track.
        Playlist other = new Playlist("Other/playlist_0", "Other");
        service().setPlaylist(other);
        click(R.id.next);
        host.advance(100);
        assertTrue(Host.describe(activity).startsWith("> Morning Bell\n"));
        assertSame(other, service().getPlaylist());
        assertEquals("Remote Tune (encore)", service().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws IOException {
        launch();
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A down and an up at the bar's centre, at the same time and place, make a tap that jumps
        // the thumb to about half of 61000 ms; the 20000 to 40000 range leaves slack around the
        // exact middle.
        float x = seekBar.getWidth() / 2f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        int progress = seekBar.getProgress();
        assertTrue(progress > 20000 && progress < 40000);
        // The service position and the elapsed label must both match the new progress, so the
        // progress is counted in milliseconds.
        assertEquals(progress, service().getCurrentPosition());
        assertEquals(TimeFormat.format(progress), Host.textOf(activity, R.id.time_current).toString());
    }

    @Test
    public void atATracksEndTheServiceGoesOnAsTheRepeatModeSays() throws IOException {
        launch();
        // Short durations bring each track's end within a few advances: the stream (row 3) and the
        // chime (row 4) 1000 ms each, the remote tune (row 5) 2000 ms.
        host.setDuration("http://localhost:8765/stream", 1000);
        host.setDuration("evening_chime.wav", 1000);
        host.setDuration("http://localhost:8765/remote_tune.wav", 2000);
        tap(3);
        // the user leaves the screen and comes back while the track plays
        controller.pause().stop().restart().start().resume();
        // Traced: after 1000 ms the stream ends and row 4 plays, after another 1000 ms row 5
        // plays, and when its 2000 ms run out with repeat off, the service stops on index 5, the
        // last row.
        host.advance(1000);
        assertEquals("Evening Chime (encore)", service().getCurrentItem().title);
        host.advance(1000);
        assertEquals("Remote Tune (encore)", service().getCurrentItem().title);
        host.advance(2000);
        assertTrue(service().isStopped());
        assertEquals(5, service().getPlaylist().getCurrentIndex());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(3);
        // With single repeat, 1500 ms into the 1000 ms stream it has ended once and started over,
        // so the bar still shows Live Radio and the position is under 1000.
        host.advance(1500);
        assertEquals("title: Live Radio\ntime: 0:00 / 0:01\nshowing: pause\n", bar());
        assertTrue(service().getCurrentPosition() < 1000);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Under repeat all, the rest of the stream (about 500 ms), the chime (1000 ms) and the
        // remote tune (2000 ms) all end within 3500 ms, and playback wraps to row 0.
        host.advance(3500);
        assertEquals("Morning Bell", service().getCurrentItem().title);
    }

    @Test
    public void contextMenuPausesResumesAndRestartsTheServicesTrack() throws IOException {
        launch();
        tap(0);
        host.advance(2000);
        // Each choice on row 0 is checked by the assertion after it: 16 leaves the service paused,
        // 15 playing, and 18 playing again from near the start.
        host.chooseFromContextMenu(activity, 0, 16);
        assertTrue(service().isPaused());
        host.chooseFromContextMenu(activity, 0, 15);
        assertTrue(service().isPlaying());
        host.chooseFromContextMenu(activity, 0, 18);
        assertTrue(service().isPlaying());
        // A position under 100 ms and the bar's 0:00 show that the track restarted from the two
        // seconds it had reached.
        assertTrue(service().getCurrentPosition() < 100);
        assertEquals("title: Morning Bell\ntime: 0:00 / 1:01\nshowing: pause\n", bar());
    }

    @Test
    public void shuffleAndRepeatChangeBothListsAndTheIndicatorsAndOutliveTheScreen() throws IOException {
        launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView play = activity.findViewById(R.id.play);
        // While off, the shuffle indicator's tint differs from the play button's; once on, it
        // takes the same tint, which is how the test reads an indicator as active.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // One click on repeat from off sets single-track repeat and swaps in the repeat-one
        // drawable.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The shuffle order covers all six rows.
        assertEquals(6, service().getPlaylist().shuffleOrder.size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Destroying the activity and launching with a new Host shows that the shuffle and repeat
        // modes outlive the screen, with the indicators redrawn to match.
        controller.pause().stop().destroy();
        host = new Host();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        repeat = activity.findViewById(R.id.indicator_repeat);
        play = activity.findViewById(R.id.play);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void shuffleKeptAcrossAStartThatExpandsTheListPlaysEveryRowOnceInTheShuffleOrder() throws IOException {
        launch();
        // Shuffle is turned on, then the saved list file is deleted so the next launch has to
        // expand the list again; the shuffle mode must still apply to the rebuilt list.
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.app.deleteFile("Audio609040_playlist.json");
        host = new Host();
        launch();
        click(R.id.play);
        // Recording the index before each of six nexts covers one full pass; it must equal
        // shuffleOrder and hold six distinct indexes.
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++) {
            played.add(service().getPlaylist().getCurrentIndex());
            click(R.id.next);
        }
        assertEquals(service().getPlaylist().shuffleOrder, played);
        assertEquals(6, new HashSet<Integer>(played).size());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        int at = service().getPlaylist().getCurrentIndex();
        // With shuffle off, next is sequential and wraps, so index 5 is followed by 0.
        click(R.id.next);
        assertEquals((at + 1) % 6, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws IOException {
        launch();
        // Row 2 is Remote Tune; share sends its title and its source in one text.
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Tune http://localhost:8765/remote_tune.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatFailsIsTriedAgainThenTheErrorShowsAsTheTitle() throws IOException {
        launch();
        // A 45000 ms source that reports an unknown error 500 ms after it starts.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(45000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(host.dataSource("evening_chime.wav"), failing);
        tap(1);
        // Each attempt fails 500 ms in, and each retry first waits RETRY_DELAY_MILLIS, so the last
        // failure lands at 500 + MAX_RETRIES × (delay + 500) ms. Stopping 100 ms short still shows
        // the track title and the pause button; the final 100 ms turns the title into the error
        // and stops the service.
        host.advance(500 + AudioService.MAX_RETRIES * (AudioService.RETRY_DELAY_MILLIS + 500) - 100);
        assertEquals("title: Evening Chime\ntime: 0:00 / 0:45\nshowing: pause\n", bar());
        host.advance(100);
        assertEquals("title: Unable to play Evening Chime\ntime: 0:00 / 0:45\nshowing: play\n", bar());
        assertTrue(service().isStopped());
    }

    @Test
    public void aRetryPlaysTheTrackOnceItCanBeHad() throws IOException {
        // Unlike launch, only the morning bell gets a duration, so the remote tune cannot play at
        // first and the service retries it.
        host.setDuration("morning_bell.wav", 61000);
        controller = host.launch();
        activity = controller.get();
        tap(2);
        host.advance(AudioService.RETRY_DELAY_MILLIS);
        // After one delay the service's retryCount reads 2.
        assertEquals(2, service().retryCount);
        // Giving the source a duration before the next retry lets that retry play it.
        host.setDuration("http://localhost:8765/remote_tune.wav", 125000);
        host.advance(AudioService.RETRY_DELAY_MILLIS);
        assertTrue(service().isPlaying());
        assertEquals("Remote Tune", service().getCurrentItem().title);
    }

    @Test
    public void aPlayForAListTheServiceLacksLoadsItThenPlaysTheTrack() throws IOException {
        host.setDuration("evening_chime.wav", 45000);
        final List<String> heard = new ArrayList<String>();
        // Both load outcomes are heard. With CATEGORY_DEFAULT in the filter, broadcasts carrying
        // that category still match, since a filter that lacks one of an intent's categories
        // rejects it.
        IntentFilter filter = new IntentFilter(Audio609040_PlaylistManager.ACTION_LOADED);
        filter.addAction(Audio609040_PlaylistManager.ACTION_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(Audio609040_PlaylistManager.EXTRA_FILENAME));
            }
        }, filter);
        String extra = "com.allevan.music.CHRISTOPHERMARTIN.extra.";
        // The PLAY intent is built from its string action and extras. It asks for index 1 of a
        // list id the service does not hold and hands over a pending intent that loads that list.
        Intent play = new Intent("com.allevan.music.CHRISTOPHERMARTIN.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(extra + "TRACK_INDEX", 1);
        play.putExtra(extra + "PLAYLIST_ID", "Audio609040/playlist_0");
        Intent load = Audio609040_PlaylistManager.createLoadIntent(host.app, "Audio609040_playlist.json");
        play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(play);
        host.settle();
        // The service fires the load, which broadcasts the file name, but it does not play without
        // the list.
        assertEquals("[Audio609040_playlist.json]", heard.toString());
        assertTrue(service().isStopped());

        // Delivering a two-item list through onPlaylistLoaded makes the service adopt that very
        // object and play its index 1, Evening Chime.
        Playlist list = new Playlist("Audio609040/playlist_0", "Music");
        list.items = Playlist.toItems(new String[]{"morning_bell.wav", "evening_chime.wav"}, new String[]{"Morning Bell", "Evening Chime"}, null, null);
        AudioService.onPlaylistLoaded(list);
        host.settle();
        assertSame(list, service().getPlaylist());
        assertEquals("Evening Chime", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }
}
