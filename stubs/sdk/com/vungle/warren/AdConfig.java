// Stand-in for the Vungle SDK play configuration and its banner sizes.
package com.vungle.warren;

public class AdConfig {

    public AdConfig() {
    }

    public enum AdSize {
        BANNER
    }
}
