/*
 * Makes a task honour a PauseSignal: run checks the flag, then either calls runTask on the calling
 * thread or registers a self-removing listener on the signal. The deferred run is submitted to the
 * executor given at construction, so it does not run on the thread that calls resume.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * Runs runTask() at once while the signal is not paused. A run while paused is not dropped: a
 * one-shot listener runs the task on the executor at the next resume.
 */
public abstract class PausableRunnable implements Runnable {

    private final PauseSignal pauseSignal;
    private final Executor executor;

    public PausableRunnable(PauseSignal pauseSignal, Executor executor) {
        this.pauseSignal = pauseSignal;
        this.executor = executor;
    }

    public abstract void runTask();

    @Override
    public void run() {
        if (!pauseSignal.paused.get()) {
            runTask();
        } else {
            // Each run while paused adds its own listener, so three runs during one pause give
            // three task runs after the resume.
            pauseSignal.listeners.add(new PauseSignal.PauseSignalListener() {
                @Override
                public void onPause(PauseSignal signal) {
                }

                @Override
                public void onResume(PauseSignal signal) {
                    // Removed before running, so a later resume cannot run the task a second time.
                    signal.listeners.remove(this);
                    // Submitted rather than called, so runTask does not run inside resume's
                    // listener loop.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            runTask();
                        }
                    });
                }
            });
        }
    }
}
