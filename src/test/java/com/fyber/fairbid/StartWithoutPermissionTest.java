/*
 * Starts the SDK against a StandInServer after the app's requested permissions are cut down to
 * ACCESS_NETWORK_STATE alone. It checks that the start fails and logs an error naming the INTERNET
 * permission. Then the original permissions are restored and a second start is made, which must
 * still do nothing: the SDK has not started, MediationManager.ref is null and no /mediate request
 * reached the server. The server is stopped in finally.
 */
package com.fyber.fairbid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.fyber.FairBid;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.standin.StandInServer;
import com.fyber.fairbid.testing.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host without the INTERNET permission: the SDK logs the error, stays disabled, and a later
 * start does nothing, even once the permission is there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutPermissionTest {

    @Test
    public void startWithoutInternetPermissionDisablesSdk() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric's mutable package info is what the SDK reads at start, so changing it
            // changes the permissions that the SDK sees.
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            // The original arrays are saved so that they can be put back for the second start.
            String[] permissions = info.requestedPermissions;
            int[] flags = info.requestedPermissionsFlags;
            info.requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
            // The flags array must have one entry for each requested permission, so both arrays
            // are replaced together.
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            FairBid.start(SdkHarness.APP_ID, activity);
            assertFalse(FairBid.hasStarted());
            assertTrue(ShadowLog.getLogsForTag("FairBid").stream()
                    .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("android.permission.INTERNET")));

            info.requestedPermissions = permissions;
            info.requestedPermissionsFlags = flags;
            // The permission is present now, but the SDK stays disabled after the first failed
            // start.
            FairBid.start(SdkHarness.APP_ID, activity);
            assertFalse(FairBid.hasStarted());
            // A null ref means MediationManager was never created by either start.
            assertNull(MediationManager.ref);
            assertTrue(server.requests("/mediate").isEmpty());
        } finally {
            server.stop();
        }
    }
}
