/*
 * A one-shot future guarded by a single lock: set, setException and cancel all go through
 * complete, and only the first of them takes effect. Threads blocked in get wait on the lock's
 * monitor and are woken by notifyAll. Listeners queued while pending are copied out under the lock
 * and run after it is released, on the completing thread, and each only submits its Runnable to
 * its own executor. The typed addListener wraps a SettableFuture.Listener so that it reads the
 * finished outcome.
 */
package com.fyber.fairbid.common.concurrency;

import com.fyber.fairbid.ObservableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completes once, with a value or a failure, and then runs the listeners registered so far; a
 * listener added later runs right away.
 */
public abstract class AbstractFuture<V> implements ObservableFuture<V> {

    public enum State {
        PENDING, SUCCESS, FAILURE, CANCELLED;

        public boolean isDone() {
            return this != PENDING;
        }

        public boolean isSuccessful() {
            return this == SUCCESS;
        }
    }

    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private State state = State.PENDING;
    private V value;
    private Throwable failure;

    protected boolean set(V value) {
        return complete(State.SUCCESS, value, null);
    }

    protected boolean setException(Throwable throwable) {
        return complete(State.FAILURE, null, throwable);
    }

    /**
     * Returns false and changes nothing once the state has left PENDING; e.g. cancel after set
     * returns false, and get still returns the value.
     */
    private boolean complete(State newState, V newValue, Throwable newFailure) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (state != State.PENDING) {
                return false;
            }
            state = newState;
            value = newValue;
            failure = newFailure;
            // The queued listeners are copied and cleared under the lock but run after it, so no
            // listener code runs while the lock is held.
            toRun = new ArrayList<>(pending);
            pending.clear();
            // Wakes every thread waiting in either get method.
            lock.notifyAll();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
        return true;
    }

    public State getState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public void addListener(final Runnable listener, final Executor executor) {
        // The listener never runs here; dispatch only submits it to the caller's executor, on
        // whichever thread triggers dispatch.
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        };
        // Checking and queuing under the same lock that complete uses means a listener is either
        // queued and run by complete, or sees a done state and runs below; it is never lost or run
        // twice.
        synchronized (lock) {
            if (state == State.PENDING) {
                pending.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    @Override
    public void addListener(SettableFuture.Listener<V> listener, Executor executor) {
        addListener(new SettableFuture.ListenerRunnable<>(this, listener), executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Stores a CancellationException as the failure so result can rethrow it;
        // mayInterruptIfRunning has no effect.
        return complete(State.CANCELLED, null, new CancellationException("Future was cancelled"));
    }

    @Override
    public boolean isCancelled() {
        return getState() == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return getState().isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            // The loop re-checks after each wake, so a spurious wakeup goes back to waiting.
            while (state == State.PENDING) {
                lock.wait();
            }
            return result();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so each wake waits only for the time left; e.g. a 100 ms
        // timeout woken after 40 ms waits about 60 ms more.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (state == State.PENDING) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException("Timed out waiting for the future");
                }
                TimeUnit.NANOSECONDS.timedWait(lock, remaining);
            }
            return result();
        }
    }

    /**
     * Called only while holding the lock, after the wait loop has seen a done state.
     */
    private V result() throws ExecutionException {
        switch (state) {
            case SUCCESS:
                return value;
            case CANCELLED:
                // The cast holds because cancel is the only path to CANCELLED, and it stores a
                // CancellationException; FAILURE falls to default and wraps the stored throwable
                // as cause.
                throw (CancellationException) failure;
            default:
                throw new ExecutionException(failure);
        }
    }
}
