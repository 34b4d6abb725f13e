/*
 * Repeats an action on the main thread: the task runs it and reposts itself 500 ms later only
 * while running is true.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Dropping the posted task ends the wait now, not a turn later.
        handler.removeCallbacks(task);
    }
}
