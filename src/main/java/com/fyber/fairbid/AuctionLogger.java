/*
 * Formats a message with English locale rules and sends it to the debug log behind a prefix that
 * tells auctions apart.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

/**
 * Debug logging scoped to one auction: each line names the placement, ad type and agent.
 */
public class AuctionLogger {

    public final String placementName;
    public final Constants.AdType adType;
    public final AuctionAgent agent;

    public AuctionLogger(String placementName, Constants.AdType adType, AuctionAgent agent) {
        this.placementName = placementName;
        this.adType = adType;
        this.agent = agent;
    }

    public String prefixed(String message) {
        // The agent's identity hash in hex separates auctions that share a placement and ad type.
        return "AuctionAgent [" + placementName + " - " + adType + " - "
                + Integer.toHexString(System.identityHashCode(agent)) + "] - " + message;
    }

    public void log(String format, Object... args) {
        // Locale.ENGLISH keeps a "." decimal point, so %.2f of 1.5 gives "1.50".
        Logger.debug(prefixed(String.format(Locale.ENGLISH, format, args)));
    }
}
