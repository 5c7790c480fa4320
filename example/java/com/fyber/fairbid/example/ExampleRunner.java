/*
 * Runs ExampleActivity as a Robolectric test and fails if the example does not finish. The main
 * looper is paused, so runMainLooper must keep idling it for the example's listeners, posted
 * through runOnUiThread, to run; meanwhile the test polls the activity's done flag. Robolectric
 * does not launch the test suite the example starts but records its intent, so the runner builds
 * that activity from the intent and prints its title and summary labels.
 */
package com.fyber.fairbid.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the example under Robolectric (this machine has no device): starts the stand-in ad server,
 * creates and resumes ExampleActivity, runs the main looper until the example is done, opens the
 * test suite activity it asked for, then takes everything down. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    private static final long TIMEOUT_MS = 60000;

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer().start();
        // The server is stopped in finally, so it goes down even when an assertion fails.
        try {
            ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = example.get();
            if (!runMainLooper(() -> activity.done, TIMEOUT_MS)) {
                throw new AssertionError("The example did not finish within " + TIMEOUT_MS + " ms");
            }

            // Robolectric records started intents instead of launching them; null means
            // showTestSuite started no activity.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("The test suite was not opened");
            }
            Class<? extends Activity> suiteClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> suite = Robolectric.buildActivity(suiteClass, intent).setup();
            // The condition never holds, so this always idles for about 500 ms to let the suite
            // fill its labels; the false result is ignored.
            runMainLooper(() -> false, 500);
            TextView title = suite.get().findViewById(R.id.TestSuite_TitleLabel);
            TextView summary = suite.get().findViewById(R.id.TestSuite_MediationSummaryLabel);
            ExampleActivity.print("test suite " + suiteClass.getSimpleName() + ": " + title.getText() + " - " + summary.getText());
            // Torn down in reverse order of creation.
            suite.pause().stop().destroy();
            example.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Runs main-looper tasks until the condition holds (true) or the time is up (false). */
    private static boolean runMainLooper(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked again after each idle, so a condition met by the last idle
        // still returns true. With 60000 ms the loop gives up on the first pass after a minute.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // The pause lets other threads post work to the looper before the next idle.
            Thread.sleep(5);
        }
        return true;
    }
}
