/*
 * Calls showTestSuite before any start and checks that it only shows a toast and launches no
 * activity. It then removes AdMob's AdActivity from the package manager before SdkHarness.shared()
 * is called, opens the test suite through TestSuiteTest's helpers, and waits for the network list
 * to mark AdMob as missing activities. The summary label must then count one of eight networks as
 * not ready.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.FairBid;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What happens before start: showTestSuite only shows a toast, and an adapter whose activity is
 * missing from the package at start is listed as not ready.
 */
@RunWith(RobolectricTestRunner.class)
public class TestSuiteBeforeStartTest {

    @Test
    public void toastBeforeStartAndMissingActivityRow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FairBid.showTestSuite(host);
        // The toast is posted asynchronously, so the test polls for it before reading its text.
        SdkHarness.await(() -> ShadowToast.getLatestToast() != null, SdkHarness.TIMEOUT_MS);
        assertEquals("You need to start the SDK before presenting the Test Suite", ShadowToast.getTextOfLatestToast());
        // No started activity means the test suite screen was never opened before start.
        assertNull(shadowOf(host).getNextStartedActivity());

        // Removing the activity makes AdMob's activity check fail while every other network
        // passes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.google.android.gms.ads.AdActivity"));
        Activity suite = TestSuiteTest.openTestSuite(SdkHarness.shared().activity);
        ListView list = suite.findViewById(R.id.TestSuite_NetworkList);
        // The rows of the last publish: the configuration and the activity check both applied.
        SdkHarness.await(() -> TestSuiteTest.rows(list).size() == 8
                && TestSuiteTest.rows(list).contains("AdMob|Missing activities"), SdkHarness.TIMEOUT_MS);
        // The rows are listed as the assertion message, so a failure shows what the list really
        // held.
        assertTrue(TestSuiteTest.rows(list).toString(), TestSuiteTest.rows(list).contains("AdMob|Missing activities"));
        // AdMob is the only network counted as not ready, out of the eight rows in the list.
        assertEquals("1 of 8 networks are not ready",
                ((TextView) suite.findViewById(R.id.TestSuite_MediationSummaryLabel)).getText().toString());
    }
}
