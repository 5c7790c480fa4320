/*
 * Reads the JVM's http.agent system property on every get call, so a later change to the property
 * is picked up.
 */
package com.fyber.fairbid.http.requests;

import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

/**
 * The User-Agent of the marketplace requests made for the bridge: the device's HTTP agent.
 */
public class DefaultUserAgentProvider implements UserAgentProvider {

    public DefaultUserAgentProvider(MarketplaceBridge bridge) {
    }

    @Override
    public String get() {
        // Null when the property is unset, which UserAgentProvider treats as keeping the default.
        return System.getProperty("http.agent");
    }
}
