// Stand-in for the AdColony SDK request options (key/value pairs such as the ad markup).
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAdOptions {

    private final Map<String, String> options = new HashMap<>();

    public AdColonyAdOptions() {
    }

    public AdColonyAdOptions setOption(String key, String value) {
        options.put(key, value);
        return this;
    }
}
