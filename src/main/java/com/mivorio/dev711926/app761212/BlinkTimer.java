/*
 * Repeats a given Runnable on a Handler until stop() is called, and counts the runs so that stop()
 * can restore an even count.
 */
package com.mivorio.dev711926.app761212;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens'
 * ticks flip the current-time label, so stop() runs one more tick when an odd number has run,
 * which leaves the label shown as it was before start().
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Runnable tick;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the timer, so the timer
     * must be built on the main thread for its ticks to run there.
     */
    private final Handler handler = new Handler();
    private boolean running;
    private int ticks;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            ticks++;
            // Each tick posts the next one, so the chain goes on until stop() removes the pending
            // post.
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            ticks = 0;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(loop);
            // For example, after 3 ticks the label has flipped three times, and one more flip
            // brings it to four, which is even.
            if (ticks % 2 == 1) {
                tick.run();
            }
        }
    }
}
