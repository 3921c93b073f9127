package com.torvalin.djngelaburlangit;

import android.os.Handler;

/**
 * Timer that runs a task again and again at a fixed interval until it is stopped.
 */
class BlinkTimer {

    /** Whether the timer is running */
    boolean running;

    /** Handler that the task is posted to */
    final Handler handler = new Handler();

    /** Interval between two runs of the task */
    final long intervalMillis = 500L;

    /** Task that runs the given runnable and posts itself again while the timer is running */
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /** Stops the timer */
    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
