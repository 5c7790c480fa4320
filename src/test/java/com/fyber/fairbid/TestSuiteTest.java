/*
 * Robolectric tests of the screen FairBid.showTestSuite opens, run against the SDK that SdkHarness
 * starts. openTestSuite catches the Intent the host started and builds the activity from it. rows
 * reads the two text lines of each enabled adapter row. The lists fill in the background and their
 * main-thread updates run only while SdkHarness.await idles the looper, so every check first waits
 * through await. The second test calls NetworkPlacementLoader directly, without the screen.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FairBid.showTestSuite after start: the network list of the stand-in configuration under a happy
 * header, a network's placements fetched and shown from its detail (a banner below the list), and
 * the close button; a listed id without a programmatic model fails its fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class TestSuiteTest {

    /** "first line|second line" of each row the list shows. */
    static List<String> rows(ListView list) {
        // Disabled positions are skipped, so the result can be shorter than getCount(); each row
        // view is built anew through getView with no view to reuse.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().isEnabled(i)) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) row.findViewById(R.id.text_first_line)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.text_second_line)).getText());
            }
        }
        return rows;
    }

    /**
     * Under Robolectric the host only records the started Intent, so the activity is built from
     * that Intent and taken to resumed with setup(). If nothing was started, the intent is null
     * and the test fails at getComponent.
     */
    static Activity openTestSuite(Activity host) {
        FairBid.showTestSuite(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TestSuiteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TestSuiteActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheNetworksTheirPlacementsAndCloses() throws Exception {
        SdkHarness.shared();
        // a host of this test's own application, since the harness may be from another test
        Activity suite = openTestSuite(Robolectric.buildActivity(Activity.class).setup().get());
        ListView list = suite.findViewById(R.id.TestSuite_NetworkList);
        // The network list fills in the background, so the wait runs until all 8 enabled rows are
        // there.
        SdkHarness.await(() -> rows(list).size() == 8, SdkHarness.TIMEOUT_MS);
        assertEquals("[AdColony|Ready, AdMob|Ready, Facebook|Ready, InMobi|Ready, myTarget|Ready, Ogury|Ready, "
                + "Snap|Ready, Vungle|Ready]", rows(list).toString());
        // The header reads this text only when every listed network reports Ready.
        assertEquals("All networks are ready",
                ((TextView) suite.findViewById(R.id.TestSuite_TitleLabel)).getText().toString());

        // Adapter position 1 is clicked; the placements asserted below are admob-*, so this opens
        // the AdMob detail fragment.
        list.performItemClick(null, 1, 1);
        SdkHarness.await(() -> suite.getFragmentManager().findFragmentById(R.id.fragment_frame)
                instanceof NetworkDetailFragment, SdkHarness.TIMEOUT_MS);
        ListView placements = suite.findViewById(R.id.TestSuite_PlacementList);
        // Placements load in the background too, so the wait runs until the list holds 3 rows.
        SdkHarness.await(() -> placements.getAdapter().getCount() == 3, SdkHarness.TIMEOUT_MS);
        assertEquals("[admob-rewarded|REWARDED - tap to fetch, admob-interstitial|INTERSTITIAL - tap to fetch, "
                + "admob-banner|BANNER - tap to fetch]", rows(placements).toString());
        // The first tap on row 1 fetches the interstitial; the row then ends with "fetched, tap to
        // show".
        placements.performItemClick(null, 1, 1);
        SdkHarness.await(() -> rows(placements).get(1).endsWith("fetched, tap to show"), SdkHarness.TIMEOUT_MS);
        // The second tap shows the fetched ad, and the row returns to "tap to fetch".
        placements.performItemClick(null, 1, 1);
        SdkHarness.await(() -> rows(placements).get(1).endsWith("tap to fetch"), SdkHarness.TIMEOUT_MS);
        // Row 2 is the banner: the first tap fetches it and the second shows it in the banner
        // frame below the list, which then holds one child.
        placements.performItemClick(null, 2, 2);
        SdkHarness.await(() -> rows(placements).get(2).endsWith("fetched, tap to show"), SdkHarness.TIMEOUT_MS);
        placements.performItemClick(null, 2, 2);
        ViewGroup bannerFrame = suite.findViewById(R.id.TestSuite_BannerFrame);
        SdkHarness.await(() -> bannerFrame.getChildCount() == 1, SdkHarness.TIMEOUT_MS);

        // popBackStackImmediate is true only if something was popped, which proves the detail was
        // on the back stack; it returns the screen to the network list before closing.
        assertTrue(suite.getFragmentManager().popBackStackImmediate());
        suite.findViewById(R.id.TestSuite_CloseImageButton).performClick();
        assertTrue(suite.isFinishing());
    }

    @Test
    public void aListedIdWithoutAProgrammaticModelFailsItsFetch() throws Exception {
        // This gives a started SDK with its configuration already arrived.
        SdkHarness.shared();
        NetworkPlacementLoader loader = NetworkPlacementLoader.create("InMobi");
        SettableFuture<FetchResult> fetch = loader.fetch(new NetworkPlacementLoader.PlacementMetadata(
                "10999", AdType.INTERSTITIAL, null, null, null, true), null);
        // The wait for isDone comes first because the future may need main-looper work that runs
        // only while await idles the looper; a get before that could block.
        SdkHarness.await(fetch::isDone, SdkHarness.TIMEOUT_MS);
        // The fetch must end in failure, so get throws ExecutionException.
        assertThrows(ExecutionException.class, fetch::get);
    }
}
