/*
 * Flips an atomic flag with compareAndSet, so only a real change of state notifies listeners and
 * updates the pause timing. Listeners sit in a copy-on-write list, so each notification loop walks
 * a snapshot and a listener may add or remove listeners while it runs.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A named paused/resumed flag. Listeners hear every change; a listener may remove itself from
 * inside its own callback.
 */
public class PauseSignal {

    public final String name;
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final CopyOnWriteArrayList<PauseSignalListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set by pause and read by resume to compute pauseDuration.
     */
    private volatile long pausedAt;
    private volatile long pauseDuration;

    public PauseSignal(String name) {
        this.name = name;
    }

    public void pause() {
        // A second pause while already paused does nothing, so pausedAt keeps the time of the
        // first pause.
        if (paused.compareAndSet(false, true)) {
            pausedAt = System.currentTimeMillis();
            for (PauseSignalListener listener : listeners) {
                listener.onPause(this);
            }
        }
    }

    public void resume() {
        if (paused.compareAndSet(true, false)) {
            // e.g. paused at 1000 ms and resumed at 1750 ms gives 750.
            pauseDuration = System.currentTimeMillis() - pausedAt;
            for (PauseSignalListener listener : listeners) {
                listener.onResume(this);
            }
        }
    }

    /**
     * Length of the last pause, in milliseconds.
     */
    public long getPauseDuration() {
        // Zero until the first resume, and unchanged while a pause is still running.
        return pauseDuration;
    }

    public interface PauseSignalListener {
        void onPause(PauseSignal pauseSignal);

        void onResume(PauseSignal pauseSignal);
    }
}
