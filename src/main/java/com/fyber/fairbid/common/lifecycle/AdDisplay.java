/*
 * Bundles the streams and futures of one show and links two of them in the constructor: the first
 * DisplayResult sent on displayEventStream completes adDisplayedListener with its isSuccess value.
 * Later display events still reach other listeners but cannot change adDisplayedListener, because
 * the future accepts only its first set.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.Executor;

/**
 * The handle for one show: display, click, close and reward channels.
 */
public class AdDisplay {

    public final EventStream<DisplayResult> displayEventStream = new EventStream<>();
    public final EventStream<Boolean> clickEventStream = new EventStream<>();
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    /**
     * TRUE once the first display result is a success (or a banner), FALSE if it is an error.
     */
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();

    /**
     * The Builder carries no settings, so every AdDisplay starts out the same.
     */
    public AdDisplay(Builder builder) {
        displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
            @Override
            public void onEvent(@NonNull DisplayResult result) {
                adDisplayedListener.set(result.isSuccess());
            }
        }, new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        });
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public AdDisplay build() {
            return new AdDisplay(this);
        }
    }
}
