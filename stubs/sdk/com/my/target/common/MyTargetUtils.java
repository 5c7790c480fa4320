// Stand-in for the myTarget SDK: device info collection (holds the stand-in's fill switch).
package com.my.target.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MyTargetUtils {

    /** Tests set this to false so that every myTarget load answers with no ad. */
    public static volatile boolean fill = true;

    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    /**
     * Holds only a random id made once per class load, far less than the device info the real SDK
     * collects.
     */
    public static Map<String, String> collectInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("instance_id", INSTANCE_ID);
        return info;
    }
}
