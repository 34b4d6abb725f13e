/*
 * Runs the app as a scripted session under Robolectric. It starts a local server, registers the
 * durations and tags of the tracks, launches the screen and prints it. Then it plays each step
 * from the "steps" property and prints the effects. Before each step the default sounds are
 * recorded, so left can report only what the step changed. The answered field is shared between
 * act and left, so a prompt the user already answered is not printed again.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start here, where Robolectric is the device: the stand-in stream and file server on
 * loopback, then the launcher activity, whose screen is printed. Run by the README's start
 * command, not by the plain test command. The system property "steps" can hold what a user does,
 * separated by ";": "tap 1" (a row), "press play" (a view by its id), "menu stop" (an options menu
 * entry by its id), "hold 2 6" (a row's context menu entry of that group; "hold 2" lists the
 * entries), "wait 3000" (ms pass), "ok" (a dialog's positive button), "allow" or "deny" (the
 * system's prompt), "seek 30000" (the seek bar dragged to that position). After each step it also
 * prints an activity the screen started, a permission prompt that waits and a default sound the
 * step changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Launcher {
    /**
     * SOUNDS and SOUND_NAMES are parallel arrays.
     */
    private static final int[] SOUNDS = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] SOUND_NAMES = {"ringtone", "notification sound", "alarm sound"};
    /** The system's permission prompt that the user has answered. */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // Port 8765 must match the localhost URLs registered below.
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "3,1,12,100,7,128,Evening News");
        try {
            Host host = new Host();
            host.setDuration("morning_bell.wav", 61000);
            host.setDuration("evening_chime.wav", 45000);
            host.setDuration("http://localhost:8765/remote_tune.wav", 125000);
            // The endless stream gets the largest int as its duration.
            host.setDuration("http://localhost:8765/stream", Integer.MAX_VALUE);
            host.setTags("morning_bell.wav", "The Bell Ringers", "Dawn Chorus", "2019");
            host.setTags("evening_chime.wav", "The Bell Ringers", "Dusk", "2020");
            host.setTags("http://localhost:8765/remote_tune.wav", "Remote Band", "Far Away", "2018");
            Activity activity = host.launch().get();
            System.out.println("\n" + activity.getTitle() + "\n" + Host.describe(activity));
            // An unset property yields a single empty step; the length check below skips it.
            for (String step : System.getProperty("steps", "").split(";")) {
                String[] words = step.trim().split(" +");
                if (words[0].length() > 0) {
                    // The sounds are taken before the step so that left can compare them
                    // afterwards.
                    String[] sounds = sounds(activity);
                    String listed = act(host, activity, words);
                    System.out.println("> " + step.trim() + "\n" + Host.describe(activity) + listed + shown()
                            + left(activity, sounds));
                }
            }
        } finally {
            server.close();
        }
    }

    /** Does a step; for "hold N" alone, returns the row's context menu entries. */
    private String act(Host host, Activity activity, String[] words) {
        // The last word is looked up as an id for every step, but only press and menu use it;
        // getIdentifier gives 0 when no id has that name.
        int id = activity.getResources().getIdentifier(words[words.length - 1], "id", activity.getPackageName());
        String listed = "";
        if (words[0].equals("tap")) {
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(words[1])).performClick();
        } else if (words[0].equals("press")) {
            activity.findViewById(id).performClick();
        } else if (words[0].equals("menu")) {
            shadowOf(activity).clickMenuItem(id);
        } else if (words[0].equals("hold") && words.length == 2) {
            for (MenuItem entry : host.contextMenuEntries(activity, Integer.parseInt(words[1]))) {
                listed += "entry: " + entry.getTitle() + " (" + entry.getGroupId() + ")\n";
            }
        } else if (words[0].equals("hold")) {
            host.chooseFromContextMenu(activity, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        } else if (words[0].equals("ok")) {
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        } else if (words[0].equals("allow") || words[0].equals("deny")) {
            // The intent is only peeked, so answerWriteSettings can still consume it.
            ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
            if (opened != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(opened.intent.getAction())) {
                host.answerWriteSettings(activity, words[0].equals("allow"));
            } else {
                // The request is remembered before answering, so left does not print it as
                // waiting.
                answered = shadowOf(activity).getLastRequestedPermission();
                host.answerPermissionRequest(activity, words[0].equals("allow"));
            }
        } else if (words[0].equals("seek")) {
            SeekBar bar = activity.findViewById(R.id.seekbar);
            // Maps the position to a pixel inside the padded track. With width 500, padding 20 on
            // each side, max 60000 and seek 30000, x is 20 + 460 × 0.5 = 250.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                    * Float.parseFloat(words[1]) / bar.getMax();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // Down, move and up at the same x, at half the bar's height.
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
            }
        } else if (words[0].equals("wait")) {
            host.advance(Long.parseLong(words[1]));
        }
        // Every step ends with a settle, including those that do not settle themselves.
        host.settle();
        return listed;
    }

    /** The device's default ringtone, notification and alarm sounds. */
    private static String[] sounds(Activity activity) {
        String[] sounds = new String[SOUNDS.length];
        for (int i = 0; i < SOUNDS.length; i++) {
            // String.valueOf turns a missing sound into "null", so the equals comparison in left
            // still works.
            sounds[i] = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, SOUNDS[i]));
        }
        return sounds;
    }

    /**
     * What left the screen: an activity it started, the permission prompt that waits for an
     * answer, and the title of each default sound that is no longer the one given.
     */
    private String left(Activity activity, String[] before) {
        String text = "";
        // Drains every activity started since the last call.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's prompt, printed below
            }
            // Prints the shared text when the intent has it, otherwise its data URI.
            String what = started.getStringExtra(Intent.EXTRA_TEXT);
            text += "started: " + started.getAction() + " " + (what != null ? what : started.getData()) + "\n";
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity with the request the user already answered.
        if (request != null && request != answered) {
            text += "system asks: " + Arrays.toString(request.requestedPermissions) + "\n";
        }
        String[] after = sounds(activity);
        for (int i = 0; i < SOUNDS.length; i++) {
            if (!after[i].equals(before[i])) {
                String title = null;
                // Looks up the title of the new sound; the title stays null when nothing is found.
                try (Cursor entry = activity.getContentResolver().query(Uri.parse(after[i]),
                        new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
                    if (entry != null && entry.moveToFirst()) {
                        title = entry.getString(0);
                    }
                }
                text += SOUND_NAMES[i] + ": " + title + "\n";
            }
        }
        return text;
    }

    /** The latest toast, and the texts of a dialog that shows. */
    private static String shown() {
        String text = ShadowToast.getTextOfLatestToast() != null ? "toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Appends the dialog's texts only while it shows.
        return dialog != null && dialog.isShowing() ? text + "dialog:" + texts(dialog.getWindow().getDecorView()) + "\n" : text;
    }

    private static String texts(View view) {
        // Collects each visible TextView with text, button labels included, in depth-first order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            return " [" + ((TextView) view).getText() + "]";
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
