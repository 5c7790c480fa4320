/*
 * Adds to NetworkAdapter what the exchange auction needs from a network: the set of ad types it
 * can bid for, and, for one configured NetworkModel, the ProgrammaticSessionInfo its bid carries.
 */
package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.EnumSet;

/**
 * An adapter whose network can also bid in the exchange auction (programmatic mediation).
 */
public abstract class ProgrammaticNetworkAdapter extends NetworkAdapter {

    public abstract EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities();

    /**
     * The data the network's bid needs, or null when the network cannot bid now.
     */
    @Nullable
    public abstract ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel);
}
