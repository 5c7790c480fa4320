/*
 * Keeps listener registrations in a copy-on-write list; sendEvent first completes eventFuture,
 * then queues one call per registration on that registration's executor. Events are not replayed:
 * a listener added after an event hears only later events, and eventFuture keeps only the first.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Hands every event to all listeners, each on its own executor. The first event also completes
 * eventFuture.
 */
public class EventStream<T> {

    public final SettableFuture<T> eventFuture = SettableFuture.create();

    private final CopyOnWriteArrayList<Registration<T>> registrations = new CopyOnWriteArrayList<>();

    public void sendEvent(final T event) {
        // After the first event this returns false and is ignored, so eventFuture and hasResult
        // reflect only the first event, while the loop below still delivers every event.
        eventFuture.set(event);
        // Walks a snapshot, so a listener added during delivery first hears the next event.
        for (final Registration<T> registration : registrations) {
            registration.executor.execute(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onEvent(event);
                }
            });
        }
    }

    public void addListener(EventListener<T> listener, Executor executor) {
        registrations.add(new Registration<>(listener, executor));
    }

    /**
     * True once an event has been sent.
     */
    public boolean hasResult() {
        return eventFuture.isDone();
    }

    public interface EventListener<T> {
        void onEvent(@NonNull T event);
    }

    /**
     * Pairs a listener with the executor it was added with.
     */
    private static final class Registration<T> {
        final EventListener<T> listener;
        final Executor executor;

        Registration(EventListener<T> listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }
    }
}
