/*
 * Unit checks of the concurrency and HTTP building blocks, each with its own objects rather than
 * the harness. The exception is the last test, which first calls SdkHarness.shared() and then
 * posts to the events endpoint named by a system property. RecordingExecutor lets the backoff test
 * read every delay a task asks for while nothing runs. The shared single-thread executor is shut
 * down after each test.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.os.Looper;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.responses.ResponseHandler;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The foundation rules jobs rest on: future failures, timeouts, retry schedules, pause/resume, HTTP
 * outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    /**
     * Records each scheduled delay in milliseconds and runs nothing.
     */
    private static final class RecordingExecutor extends ScheduledThreadPoolExecutor {
        /**
         * Delays in call order, converted to milliseconds.
         */
        final List<Long> delays = new ArrayList<>();

        RecordingExecutor() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            // The command is parked a day away, so it never runs during a test, yet a real future
            // is returned to the caller.
            return super.schedule(command, 1, TimeUnit.DAYS);
        }
    }

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    @Test
    public void listenerGetsFailureAsCause() {
        SettableFuture<String> future = SettableFuture.create();
        AtomicReference<Throwable> error = new AtomicReference<>();
        future.addListener((result, e) -> error.set(e), Runnable::run);
        IllegalStateException failure = new IllegalStateException();
        future.setException(failure);
        // The listener gets a wrapper whose cause is the very exception passed in, not the
        // exception itself.
        assertSame(failure, error.get().getCause());
    }

    @Test
    public void withTimeoutFailsWithTimeoutAndLeavesSourceUntouched() {
        SettableFuture<String> source = SettableFuture.create();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Times out after 10 ms on the shared executor while source stays pending.
        AdapterInitializer.withTimeout(source, executor, 10, TimeUnit.MILLISECONDS)
                .addListener((result, e) -> error.set(e), Runnable::run);
        SdkHarness.await(() -> error.get() != null, SdkHarness.TIMEOUT_MS);
        assertTrue(error.get().getCause() instanceof TimeoutException);
        // set returning true shows the timeout neither completed nor cancelled the source.
        assertTrue(source.set("late"));
    }

    @Test
    public void backoffRetriesOnFailureThroughItsIntervalsThenFinishesUntilRestarted() {
        RecordingExecutor recorder = new RecordingExecutor();
        BackoffRetryTask task = new BackoffRetryTask(() -> { }, recorder, () -> Unit.INSTANCE);
        // Trace of the expected delays: start schedules 0, then the six failures schedule 10000,
        // 20000, 40000, 80000 and 160000, and then 300000 where doubling would give 320000. The
        // seventh failure schedules nothing and finishes the task.
        task.start();
        for (int i = 0; i < 6; i++) {
            task.onFailure();
        }
        assertFalse(task.isFinished());
        task.onFailure();
        assertTrue(task.isFinished());
        // a restart runs nothing by itself; the next run scheduled waits the first interval again
        task.restart();
        assertFalse(task.isFinished());
        // restart added no delay, so this call contributes the final 10000.
        task.scheduleNext();
        // Stops the parked commands before the list is read.
        recorder.shutdownNow();
        assertEquals(Arrays.asList(0L, 10000L, 20000L, 40000L, 80000L, 160000L, 300000L, 10000L), recorder.delays);
    }

    @Test
    public void tasksStartedWhilePausedRunOnceOnResume() throws Exception {
        PauseSignal signal = new PauseSignal("test");
        AtomicInteger runs = new AtomicInteger();
        // Paused before either runnable starts, so both must wait.
        signal.pause();
        new ForegroundRunnable(runs::incrementAndGet, signal, executor).run();
        new PausableRunnable(signal, executor) {
            @Override
            public void runTask() {
                runs.incrementAndGet();
            }
        }.run();
        // An empty task on the single thread waits for anything already queued ahead of it.
        executor.submit(() -> { }).get();
        assertEquals(0, runs.get());
        signal.resume();
        // A second pause and resume must not run the tasks again: the total is 2, not 4.
        signal.pause();
        signal.resume();
        executor.submit(() -> { }).get();
        assertEquals(2, runs.get());
    }

    @Test
    public void activityLifecycleSignalPausesAfterActivitiesStopAndResumes() {
        // 5000 is the delay in ms, as the looper steps below show: after all activities stop, the
        // signal pauses at exactly 5000 ms, not at 4999.
        ActivityLifecycleSignal signal = new ActivityLifecycleSignal("test", 5000);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(signal);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(4999));
        assertFalse(signal.paused.get());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(signal.paused.get());
        // Resuming an activity clears the pause at once, without idling the looper.
        activity.start().resume();
        assertFalse(signal.paused.get());
    }

    @Test
    public void aResponseThatFailsToProcessIsAnErrorEvenWithoutAMessage() throws Exception {
        SdkHarness.shared();
        AtomicReference<String> outcome = new AtomicReference<>();
        HttpClient.<String>createHttpConnectionBuilder(System.getProperty("fairbid.events.endpoint"))
                .withResponseHandler(new ResponseHandler<String>() {
                    @Override
                    public String process(int code, InputStream inputStream) throws IOException {
                        // A failure while reading the body must end in onError, not onSuccess.
                        throw new IOException();
                    }

                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, String body) {
                        outcome.set("success");
                    }

                    @Override
                    public void onError(int code, Map<String, List<String>> headers, String body, String message) {
                        outcome.set(code + " " + message);
                    }
                }).build().call();
        // Code 200 is kept, and the message is the exception's toString, which for an IOException
        // without a message is its class name.
        assertEquals("200 java.io.IOException", outcome.get());
    }
}
