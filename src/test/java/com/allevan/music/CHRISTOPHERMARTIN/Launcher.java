package com.allevan.music.CHRISTOPHERMARTIN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app's start here, where Robolectric is the device: the stand-in stream and file server on
 * loopback, then the launcher activity, whose screen is printed. Run by the README's start
 * command, not by the plain test command. The system property "steps" can hold what a user does,
 * separated by ";": "tap 1" (a row), "press play" (a view by its id), "menu stop" (an options menu
 * entry by its id), "hold 2 6" (a row's context menu entry of that group), "wait 3000" (ms pass), "ok" (a dialog's positive button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "3,1,12,100,7,128,Evening News");
        try {
            Host host = new Host();
            host.setDuration("morning_bell.wav", 61000);
            host.setDuration("evening_chime.wav", 45000);
            host.setDuration("http://localhost:8765/remote_tune.wav", 125000);
            host.setDuration("http://localhost:8765/stream", Integer.MAX_VALUE);
            host.setTags("morning_bell.wav", "The Bell Ringers", "Dawn Chorus", "2019");
            host.setTags("evening_chime.wav", "The Bell Ringers", "Dusk", "2020");
            host.setTags("http://localhost:8765/remote_tune.wav", "Remote Band", "Far Away", "2018");
            Activity activity = host.launch().get();
            System.out.println("\n" + activity.getTitle() + "\n" + Host.describe(activity));
            for (String step : System.getProperty("steps", "").split(";")) {
                String[] words = step.trim().split(" +");
                if (words[0].length() > 0) {
                    act(host, activity, words);
                    System.out.println("> " + step.trim() + "\n" + Host.describe(activity) + shown());
                }
            }
        } finally {
            server.close();
        }
    }

    private static void act(Host host, Activity activity, String[] words) {
        int id = activity.getResources().getIdentifier(words[words.length - 1], "id", activity.getPackageName());
        if (words[0].equals("tap")) {
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(words[1])).performClick();
        } else if (words[0].equals("press")) {
            activity.findViewById(id).performClick();
        } else if (words[0].equals("menu")) {
            shadowOf(activity).clickMenuItem(id);
        } else if (words[0].equals("hold")) {
            host.chooseFromContextMenu(activity, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        } else if (words[0].equals("ok")) {
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        } else if (words[0].equals("wait")) {
            host.advance(Long.parseLong(words[1]));
        }
        host.settle();
    }

    /** The latest toast, and the texts of a dialog that shows. */
    private static String shown() {
        String text = ShadowToast.getTextOfLatestToast() != null ? "toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text + "dialog:" + texts(dialog.getWindow().getDecorView()) + "\n" : text;
    }

    private static String texts(View view) {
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
