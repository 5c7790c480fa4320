/*
 * Wires the analytics pipeline at start-up and offers helpers that chain, bound and read futures,
 * ping a url and read a stream into text. forward attaches a FutureForwarder to the source as a
 * listener. withTimeout builds on forward and also schedules a TimeoutRunnable against the same
 * result future, so either the source's outcome or the timer can complete it. Callback is a
 * Runnable for a done future that splits its value from its failure.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.text.TextUtils;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK start-up plus the future helpers shared across the SDK.
 */
public final class AdapterInitializer {

    private AdapterInitializer() {
    }

    public static void initialize(Activity activity, ScheduledThreadPoolExecutor executor,
                                  ForegroundRunnable.ForegroundRunnableFactory foregroundRunnableFactory) {
        // The analytics pipeline: events are built by the factory, filtered by the remote events
        // config (ConfiguredEventSender), queued and sent one at a time (QueuingEventSender) once
        // the SDK-start reply has given the session its init timestamp.
        Utils.ClockHelper clockHelper = new Utils.ClockHelper();
        // One SessionInfo goes into both the event factory and the start-reply handler, so data
        // the handler later sets on it is visible to events the factory builds after that.
        SessionInfo sessionInfo = new SessionInfo();
        AnalyticsEvent.Factory eventFactory = new AnalyticsEvent.Factory(clockHelper, sessionInfo, activity.getApplicationContext());
        EventSender eventSender = new EventSender(executor);
        QueuingEventSender queuingEventSender = new QueuingEventSender(eventSender, executor, foregroundRunnableFactory);
        ConfiguredEventSender configuredEventSender = new ConfiguredEventSender(queuingEventSender, new RemoteConfig());
        StartEventResponseHandler startEventResponseHandler = new StartEventResponseHandler(sessionInfo, queuingEventSender);
        // Each call replaces the static manager, and the new factory draws a new session id.
        AnalyticsManager.instance = new AnalyticsManager(eventFactory, executor, clockHelper, eventSender,
                configuredEventSender, startEventResponseHandler, new AttributesProvider(FairBid.config),
                foregroundRunnableFactory);
    }

    /**
     * Once the source completes, its value or failure is copied into the target.
     */
    public static <T> void forward(SettableFuture<T> source, SettableFuture<T> target, Executor executor) {
        source.addListener(new FutureForwarder<>(target, source), executor);
    }

    /**
     * Never waits: the value if the future is already done successfully, otherwise the default.
     */
    public static <T> T getOrDefault(Future<T> future, T defaultValue) {
        // Checking isDone first means get() returns at once. A cancelled future would throw
        // CancellationException, which the catch below does not cover, so it is ruled out here.
        if (future.isDone() && !future.isCancelled()) {
            try {
                return future.get();
            } catch (ExecutionException | InterruptedException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A future with the source's outcome that fails with a TimeoutException if the source is not
     * done within the delay. The source itself is left untouched.
     */
    public static <T> SettableFuture<T> withTimeout(SettableFuture<T> source, ScheduledExecutorService executor,
                                                    long timeout, TimeUnit unit) {
        SettableFuture<T> result = SettableFuture.create();
        forward(source, result, executor);
        // The timer runs on the same executor, and its handle is dropped, so it is not cancelled
        // when the source finishes early.
        executor.schedule(new TimeoutRunnable(result), timeout, unit);
        return result;
    }

    /**
     * Pings the url with a plain GET; an empty url sends nothing.
     */
    public static void reportActiveUser(String url, ScheduledExecutorService executor) {
        // isEmpty covers null too, so a null url sends nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger.automation("Reporting 'active user': " + url);
        HttpClient.createHttpConnectionBuilder(url)
                .build()
                .trigger(executor);
    }

    /**
     * Reads the whole stream before decoding, so a UTF-8 character split across two 4096-byte
     * reads still decodes whole; the stream is left open for the caller.
     */
    public static String convertToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    /**
     * Copies the done source's value or failure into the target.
     */
    public static class FutureForwarder<T> implements Runnable {
        private final SettableFuture<T> target;
        private final SettableFuture<T> source;

        public FutureForwarder(SettableFuture<T> target, SettableFuture<T> source) {
            this.target = target;
            this.source = source;
        }

        @Override
        public void run() {
            try {
                target.set(source.get());
            } catch (ExecutionException e) {
                // The ExecutionException is unwrapped, so the target fails with the source's own
                // cause, not a second wrapper.
                target.setException(e.getCause());
            } catch (Exception e) {
                // Covers interruption and cancellation (CancellationException), which reach the
                // target as they are.
                target.setException(e);
            }
        }
    }

    /**
     * Run once the future is done: hands its value, or its failure wrapped in an
     * ExecutionException, to onResult.
     */
    public abstract static class Callback<T> implements Runnable {
        private final Future<T> future;

        public Callback(Future<T> future) {
            this.future = future;
        }

        @Override
        public void run() {
            T result;
            try {
                // This blocks until the future is done, so run it as the future's listener or
                // after completion to keep the calling thread free.
                result = future.get();
            } catch (ExecutionException e) {
                // The result is null whenever the error is set; an ExecutionException is passed on
                // as it is, not rewrapped.
                onResult(null, e);
                return;
            } catch (Exception e) {
                // Interruption or cancellation is wrapped, so onResult always gets an
                // ExecutionException on failure.
                onResult(null, new ExecutionException(e));
                return;
            }
            onResult(result, null);
        }

        public abstract void onResult(T result, Exception error);
    }
}
