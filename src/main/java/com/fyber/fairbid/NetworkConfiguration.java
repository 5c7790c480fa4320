package com.fyber.fairbid;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Settings class which describes network configuration. Network configuration data can be accessed
 * in runtime.
 */
public final class NetworkConfiguration {
    /**
     * These fields are fixed at construction. loadingEnabled, credentialsAvailable and the lists
     * are set later.
     */
    public final boolean enabled;
    public final AdapterDisabledReason disabledReason;
    public final Network network;
    public final String label;
    public final int titleResId;
    public final int iconResId;
    public final String marketingVersion;

    public boolean loadingEnabled = false;
    /**
     * The lists start empty, so hasMissingPermissions and hasMissingActivities return false until
     * the lists are assigned.
     */
    public List<String> missingPermissions = Collections.emptyList();
    public List<String> missingActivities = Collections.emptyList();
    public List<String> credentialsInfo = Collections.emptyList();
    public boolean credentialsAvailable;
    public boolean testMode = false;
    public boolean debug = false;

    /**
     * cls is accepted but not stored.
     */
    public NetworkConfiguration(boolean enabled, AdapterDisabledReason disabledReason, @Nullable Network network, @NonNull String label,
                                @NonNull Class<? extends NetworkAdapter> cls, @DrawableRes int iconResId,
                                @NonNull String marketingVersion,
                                @StringRes int titleResId
    ) {
        this.enabled = enabled;
        this.disabledReason = disabledReason;
        this.label = label;
        this.iconResId = iconResId;
        this.marketingVersion = marketingVersion;
        this.network = network;
        this.titleResId = titleResId;
    }

    /**
     * @return True if activities this network needs are missing from the manifest.
     */
    public boolean hasMissingActivities() {
        return !missingActivities.isEmpty();
    }

    /**
     * @return True if permissions this network needs are missing from the manifest.
     */
    public boolean hasMissingPermissions() {
        return !missingPermissions.isEmpty();
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isReady() {
        // All three flags must be true and no activity may be missing. Permissions are not
        // checked.
        return (loadingEnabled && enabled && !hasMissingActivities() && credentialsAvailable);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
