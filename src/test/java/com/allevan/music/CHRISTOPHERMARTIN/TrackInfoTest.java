/*
 * Robolectric tests of the track-info dialog: each test launches the screen through host, picks
 * the context-menu item in group 6 for a list position, and checks the dialog or toast that
 * follows. The tests use positions 0 to 2 for the tracks Morning Bell, Evening Chime and Remote
 * Tune, and position 3 for Live Radio, whose figures are read from whatever listens on loopback
 * port 8765. Tags are set before launch, and any server is started before the choice and closed in
 * a finally block.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected multi-line texts join their lines with this separator, so they match on any
     * platform.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * JUnit builds a new test object for each test method, so each test gets its own Host and tags
     * set in one test do not reach another.
     */
    private final Host host = new Host();

    @Test
    public void twoTrackInfosInARowEachShowTheirOwnTracksTagsAndDescriptionAndHideEmptySections() throws Exception {
        host.setTags("morning_bell.wav", "The Bell Ringers", "Dawn Chorus", null);
        host.setTags("http://localhost:8765/remote_tune.wav", "Remote Band", "Far Away", "2018");
        Activity activity = host.launch().get();
        // 0 is the list position and 6 the group id of the info item, the same id the cancel test
        // matches by hand.
        host.chooseFromContextMenu(activity, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Bell", shown(info, R.id.title_text));
        assertEquals("The Bell Ringers", shown(info, R.id.artist_text));
        assertEquals("Dawn Chorus", shown(info, R.id.album_text));
        // A null year hides both the year text and its heading, and a plain track shows no stream
        // section.
        assertNull(shown(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("A bell at dawn.", shown(info, R.id.description_text));
        // The positive button closes the first dialog, so the isShowing check below proves the
        // second choice opened a dialog of its own.
        info.findViewById(android.R.id.button1).performClick();
        host.chooseFromContextMenu(activity, 2, 6);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Remote Tune", shown(info, R.id.title_text));
        assertEquals("Remote Band", shown(info, R.id.artist_text));
        assertEquals("Far Away", shown(info, R.id.album_text));
        assertEquals("2018", shown(info, R.id.year_text));
        assertEquals("A tune from the file server.", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServersListenerFigures() throws Exception {
        // The figures read in order: 3 current, 1 status, 12 peak, 100 maximum, 7 unique, 128 kbps
        // and the song "Evening News", which gives the five lines expected below.
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "3,1,12,100,7,128,Evening News");
        try {
            Activity activity = host.launch().get();
            host.chooseFromContextMenu(activity, 3, 6);
            Dialog info = ShadowDialog.getLatestDialog();
            // The station name and the song title are separated by an empty line, made from two
            // separators.
            assertEquals("Live Radio" + NL + NL + "Evening News", shown(info, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 12" + NL
                    + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals("The station's live stream.", shown(info, R.id.description_text));
        } finally {
            // Closing in finally frees port 8765 for later tests even when an assertion fails.
            server.close();
        }
    }

    @Test
    public void badHtmlWarnsShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "Server is down for maintenance");
        Activity activity;
        try {
            activity = host.launch().get();
            host.chooseFromContextMenu(activity, 3, 6);
        } finally {
            server.close();
        }
        assertEquals(activity.getString(R.string.warning_invalid_html), ShadowToast.getTextOfLatestToast());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        info.dismiss();
        // The server is gone now: asking it again would end in the stream-info error toast.
        host.chooseFromContextMenu(activity, 3, 6);
        // Only the warning toast was shown, so the second choice reused the title it already had
        // instead of asking the server again.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void unreadableTracksGiveTheirErrorToastAndNoDialog() throws Exception {
        // Registering the exception for this track's data source makes reading its tags fail,
        // which the screen reports with a toast naming the track.
        ShadowMediaMetadataRetriever.addException(host.dataSource("http://localhost:8765/remote_tune.wav"), new IllegalArgumentException());
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 2, 6);
        assertEquals("Unable to get info for Remote Tune", ShadowToast.getTextOfLatestToast());
        assertLoadingClosedLast();
        // No stream server is listening.
        host.chooseFromContextMenu(activity, 3, 6);
        assertEquals(activity.getString(R.string.error_unable_to_get_stream_info), ShadowToast.getTextOfLatestToast());
        assertLoadingClosedLast();
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheTask() throws Exception {
        // A bare socket lets the test decide when the reply comes; the 10 s timeout makes accept
        // fail instead of hanging if the screen never connects.
        ServerSocket server = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        try {
            Activity activity = host.launch().get();
            ListView menu = host.openContextMenu(activity, 3);
            // The info item is clicked by hand so the test can run the looper itself between the
            // click and the reply.
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((MenuItem) menu.getAdapter().getItem(i)).getGroupId() == 6) {
                    menu.performItemClick(null, i, i);
                }
            }
            // Running the posted work shows the loading dialog and lets the request reach the
            // socket, which accept then returns.
            shadowOf(Looper.getMainLooper()).idle();
            Socket client = server.accept();
            Dialog loading = ShadowDialog.getLatestDialog();
            loading.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The figures arrive after the cancel.
            try (OutputStream out = client.getOutputStream()) {
                // A well-formed reply arrives only after the cancel, so any dialog or toast after
                // this would come from the cancelled task.
                out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>3,1,12,100,7,128,Late</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            }
            host.settle();
            assertFalse(loading.isShowing());
            // No newer dialog replaced the loading one, and no toast appeared.
            assertEquals(loading, ShadowDialog.getLatestDialog());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            server.close();
        }
    }

    @Test
    public void recreatingTheScreenReopensTheInfoDialogWithTheSameText() throws Exception {
        // The null album should leave the album section hidden after recreation too.
        host.setTags("evening_chime.wav", "The Bell Ringers", null, "2020");
        ActivityController<Activity> controller = host.launch();
        host.chooseFromContextMenu(controller.get(), 1, 6);
        host.recreate(controller);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog belongs to the new activity from the controller, so it was reopened for the
        // recreated screen rather than left on the old one.
        assertEquals(controller.get(), info.getOwnerActivity());
        assertEquals("Evening Chime", shown(info, R.id.title_text));
        assertEquals("The Bell Ringers", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertEquals("A chime at dusk.", shown(info, R.id.description_text));
    }

    /** The last dialog shown is the loading one, and it shows no more. */
    private static void assertLoadingClosedLast() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of a section of the info dialog, or null while it is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // INVISIBLE and GONE both count as hidden, so assertNull covers either, while a missing
        // view id throws here.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
