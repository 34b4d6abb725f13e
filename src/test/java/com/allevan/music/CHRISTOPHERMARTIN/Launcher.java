package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start here, where Robolectric is the device: the stand-in stream and file server on
 * loopback, then the launcher activity, whose screen is printed. Run by the README's start
 * command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "3,1,12,100,7,128,Evening News");
        try {
            Host host = new Host();
            host.setDuration("morning_bell.wav", 61000);
            host.setDuration("evening_chime.wav", 45000);
            host.setDuration("http://localhost:8765/remote_tune.wav", 125000);
            host.setDuration("http://localhost:8765/stream", -1);
            host.setTags("morning_bell.wav", "The Bell Ringers", "Dawn Chorus", "2019");
            host.setTags("evening_chime.wav", "The Bell Ringers", "Dusk", "2020");
            host.setTags("http://localhost:8765/remote_tune.wav", "Remote Band", "Far Away", "2018");
            Activity activity = host.launch().get();
            System.out.println("\n" + activity.getTitle() + "\n" + Host.describe(activity));
        } finally {
            server.close();
        }
    }
}
