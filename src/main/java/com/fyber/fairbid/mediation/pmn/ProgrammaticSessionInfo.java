/*
 * Immutable value an adapter returns from getProgrammaticSessionInfo; of its three fields only
 * sessionId is marked nullable.
 */
package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.Nullable;

/**
 * What a programmatic network gives for its bid: its programmatic name, app id and session.
 */
public class ProgrammaticSessionInfo {

    public final String programmaticName;
    public final String appId;
    @Nullable
    public final String sessionId;

    public ProgrammaticSessionInfo(String programmaticName, String appId, @Nullable String sessionId) {
        this.programmaticName = programmaticName;
        this.appId = appId;
        this.sessionId = sessionId;
    }
}
