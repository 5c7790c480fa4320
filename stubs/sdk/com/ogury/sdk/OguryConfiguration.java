// Stand-in for the Ogury SDK: the start configuration and its builder.
package com.ogury.sdk;

import android.content.Context;

public final class OguryConfiguration {

    private OguryConfiguration() {
    }

    public static final class Builder {
        /**
         * Drops both arguments; Ogury's builder keeps the asset key.
         */
        public Builder(Context context, String assetKey) {
        }

        public Builder putMonitoringInfo(String key, String value) {
            return this;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
