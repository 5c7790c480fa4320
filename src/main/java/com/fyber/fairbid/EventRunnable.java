/*
 * Wraps a send task so it can be handed to an executor; each run delegates to the same task.
 */
package com.fyber.fairbid;

/**
 * Runs the wrapped send task.
 */
public class EventRunnable implements Runnable {

    public final SendEventTask sendEventTask;

    public EventRunnable(SendEventTask sendEventTask) {
        this.sendEventTask = sendEventTask;
    }

    @Override
    public void run() {
        sendEventTask.run();
    }
}
