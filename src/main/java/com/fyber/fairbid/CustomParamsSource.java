/*
 * Supplies the publisher's string key-value pairs added to analytics events.
 */
package com.fyber.fairbid;

import java.util.Map;

/**
 * The publisher's custom parameters attached to an analytics event.
 */
public interface CustomParamsSource {
    Map<String, String> getCustomParams();
}
