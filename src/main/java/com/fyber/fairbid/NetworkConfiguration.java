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
     * These fields are fixed at construction. loadingEnabled, available and the id lists are set
     * later.
     */
    public final boolean enabled;
    public final NetworkSettings settings;
    public final Network network;
    public final String label;
    public final int titleResId;
    public final int iconResId;
    public final String descriptionText;

    public boolean loadingEnabled = false;
    /**
     * The id lists start empty, so hasPlacementIds and hasAdUnitIds return false until the lists
     * are assigned.
     */
    public List<String> placementIds = Collections.emptyList();
    public List<String> adUnitIds = Collections.emptyList();
    public List<String> fallbackIds = Collections.emptyList();
    public boolean available;
    public boolean testMode = false;
    public boolean debug = false;

    /**
     * cls is accepted but not stored.
     */
    public NetworkConfiguration(boolean enabled, NetworkSettings settings, @Nullable Network network, @NonNull String label,
                                @NonNull Class<? extends NetworkAdapter> cls, @DrawableRes int iconResId,
                                @NonNull String descriptionText,
                                @StringRes int titleResId
    ) {
        this.enabled = enabled;
        this.settings = settings;
        this.label = label;
        this.iconResId = iconResId;
        this.descriptionText = descriptionText;
        this.network = network;
        this.titleResId = titleResId;
    }

    /**
     * @return True if this Network Instance has Ad Units IDs configured - otherwise, assume it has Placement IDs.
     */
    public boolean hasAdUnitIds() {
        return !adUnitIds.isEmpty();
    }

    /**
     * @return True if this Network Instance appears to have Placement IDs. A false value could imply both no Placement IDs or no settings.
     */
    public boolean hasPlacementIds() {
        return !placementIds.isEmpty();
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isReady() {
        // All three flags must be true and no ad unit ids may be set. Placement ids are not
        // checked.
        return (loadingEnabled && enabled && !hasAdUnitIds() && available);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
