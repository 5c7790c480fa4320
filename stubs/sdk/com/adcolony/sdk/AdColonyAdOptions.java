// Stand-in for the AdColony SDK request options (key/value pairs such as the ad markup).
package com.adcolony.sdk;

public class AdColonyAdOptions {

    public AdColonyAdOptions() {
    }

    /**
     * key and value are ignored and nothing is stored, unlike the real options.
     */
    public AdColonyAdOptions setOption(String key, String value) {
        return this;
    }
}
