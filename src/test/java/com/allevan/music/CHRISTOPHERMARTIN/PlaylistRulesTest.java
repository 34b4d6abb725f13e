/*
 * Checks where Playlist's next and previous lead over a fixed four-item list, built by list() from
 * a repeat mode, a current index and an optional shuffle order. next(TRACK_ENDED) follows the
 * repeat mode, while next(MANUAL) and previous wrap in every mode shown, and -1 means there is
 * nothing more to play. shuffle() must start its order at the current track and cover every index.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static com.allevan.music.CHRISTOPHERMARTIN.Playlist.AdvanceReason.MANUAL;
import static com.allevan.music.CHRISTOPHERMARTIN.Playlist.AdvanceReason.TRACK_ENDED;
import static com.allevan.music.CHRISTOPHERMARTIN.Playlist.RepeatMode.ALL_TRACKS;
import static com.allevan.music.CHRISTOPHERMARTIN.Playlist.RepeatMode.OFF;
import static com.allevan.music.CHRISTOPHERMARTIN.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Where previous and next lead, per repeat mode and in shuffle order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Passing no order values leaves the shuffle mode and order as constructed; any values switch
     * the list to shuffle and use them as the order.
     */
    private static Playlist list(Playlist.RepeatMode repeatMode, int current, Integer... shuffleOrder) {
        Playlist list = new Playlist("Audio609040/playlist_0", "Music");
        list.items = Playlist.toItems(new String[]{"a.wav", "b.wav", "c.wav", "d.wav"}, null, null, null);
        list.repeatMode = repeatMode;
        if (shuffleOrder.length > 0) {
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            list.shuffleOrder = Arrays.asList(shuffleOrder);
        }
        list.setCurrentIndex(current);
        return list;
    }

    @Test
    public void atATracksEndOffStopsAfterTheLastOneTrackStaysAndAllTracksWraps() {
        assertEquals(2, list(OFF, 1).next(TRACK_ENDED));
        Playlist last = list(OFF, 3);
        // At the last row with repeat off, a track's end gives -1 and leaves the current index at
        // 3.
        assertEquals(-1, last.next(TRACK_ENDED));
        assertEquals(3, last.getCurrentIndex());
        assertEquals(1, list(ONE_TRACK, 1).next(TRACK_ENDED));
        assertEquals(0, list(ALL_TRACKS, 3).next(TRACK_ENDED));
    }

    @Test
    public void previousAndNextByHandWrapWhateverTheRepeatMode() {
        assertEquals(0, list(OFF, 3).next(MANUAL));
        assertEquals(2, list(ONE_TRACK, 1).next(MANUAL));
        assertEquals(3, list(OFF, 0).previous());
        // With -1 as the current index, both next and previous start at 0.
        assertEquals(0, list(OFF, -1).next(MANUAL));
        assertEquals(0, list(OFF, -1).previous());
    }

    @Test
    public void withShuffleOnTheShuffleOrderIsFollowed() {
        // In the order [2, 0, 3, 1], current 0 sits at position 1, so next is position 2 (index 3)
        // and previous is position 0 (index 2). Current 2 sits first, so previous wraps to the
        // last position (index 1).
        assertEquals(3, list(OFF, 0, 2, 0, 3, 1).next(TRACK_ENDED));
        assertEquals(2, list(OFF, 0, 2, 0, 3, 1).previous());
        assertEquals(1, list(OFF, 2, 2, 0, 3, 1).previous());
        // Current 1 is last in the order, so a track's end gives -1 with repeat off and wraps to
        // the first entry, 2, with repeat all.
        assertEquals(-1, list(OFF, 1, 2, 0, 3, 1).next(TRACK_ENDED));
        assertEquals(2, list(ALL_TRACKS, 1, 2, 0, 3, 1).next(TRACK_ENDED));
    }

    @Test
    public void shufflingPutsTheCurrentTrackFirstAndKeepsEveryTrack() {
        Playlist list = list(OFF, 2);
        list.shuffle();
        assertEquals(2, (int) list.shuffleOrder.get(0));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(list.shuffleOrder));
    }
}
