/*
 * Makes AbstractFuture's protected set and setException public so code outside the class can
 * complete the future; create returns a new pending one. Listener and ListenerRunnable let
 * AbstractFuture.addListener hand the outcome over as a single (result, error) call.
 */
package com.fyber.fairbid.common.concurrency;

import com.fyber.fairbid.AdapterInitializer;

import java.util.concurrent.Future;

/**
 * A future completed from outside through set / setException. Only the call that completes it
 * returns true.
 */
public class SettableFuture<V> extends AbstractFuture<V> {

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Returns false if the future is already done, including by cancel.
     */
    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    /**
     * Receives either the result or the error (an ExecutionException whose cause is the failure).
     */
    public interface Listener<V> {
        void onComplete(V result, Throwable error);
    }

    /**
     * Reads the done future and hands its outcome to the listener.
     */
    public static class ListenerRunnable<V> extends AdapterInitializer.Callback<V> {
        private final Listener<V> listener;

        public ListenerRunnable(Future<V> future, Listener<V> listener) {
            super(future);
            this.listener = listener;
        }

        /**
         * Forwards the pair unchanged to the wrapped listener.
         */
        @Override
        public void onResult(V result, Exception error) {
            listener.onComplete(result, error);
        }
    }
}
