/*
 * Activity that inflates the test-suite layout and, only on first creation, adds a
 * NetworkListFragment to its fragment frame through the platform fragment manager; commit applies
 * the transaction asynchronously.
 */
package com.fyber.fairbid.sdk.testsuite;

import android.app.Activity;
import android.os.Bundle;

import com.fyber.fairbid.NetworkListFragment;
import com.fyber.fairbid.sdk.R;

/**
 * Hosts the test-suite screens. The network list goes into the fragment frame first; a network's
 * detail screen replaces it there.
 */
public class TestSuiteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_activity_test_suite);
        // On a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            // It uses add rather than replace, since the frame holds no fragment yet.
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_frame, new NetworkListFragment())
                    .commit();
        }
    }
}
