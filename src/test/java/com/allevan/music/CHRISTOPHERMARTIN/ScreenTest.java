/*
 * Checks what the activity shows right after launch with no track chosen, and that sharing from a
 * row's context menu sends that row's now-playing text. Host starts the activity in both tests;
 * the second test also uses it to choose a context-menu item by row and item id.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherOpensTheScreenWithEveryTrackOfTheTrackData() {
        Activity activity = new Host().launch().get();
        // The track data's last entry is a list; the tracks it names take its place
        String[] titles = {"Morning Bell", "Evening Chime", "Remote Tune", "Live Radio", "Evening Chime (encore)", "Remote Tune (encore)"};
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter count covers all six rows, while the loop checks only the rows laid out on
        // screen.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before any track plays, the title shows the no_track string and both times read 0:00.
        assertEquals(activity.getString(R.string.no_track), Host.textOf(activity, R.id.track_title).toString());
        assertEquals("0:00", Host.textOf(activity, R.id.time_current).toString());
        assertEquals("0:00", Host.textOf(activity, R.id.time_total).toString());
        assertTrue(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void contextMenuShareSendsTheRowsNowPlayingText() {
        Host host = new Host();
        Activity activity = host.launch().get();
        // Row 2 is Remote Tune; item 4 sends the same text as the share menu does while that track
        // plays.
        host.chooseFromContextMenu(activity, 2, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Tune http://localhost:8765/remote_tune.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
