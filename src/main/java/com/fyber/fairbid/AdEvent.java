/*
 * Holds one analytics event's identity, timing and session data, and flattens it into the
 * parameter map that toMap returns.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

public class AdEvent implements MetricParams {

    public String connectionType;

    public String sessionId;

    public int eventVersion;

    public long creationTimestamp;

    public int eventId;

    public SessionInfo sessionInfo;

    public AdEvent(int eventId, long timestamp, int eventVersion, SessionInfo sessionInfo, String sessionId, String connectionType) {
        this.connectionType = connectionType;
        this.eventId = eventId;
        this.creationTimestamp = timestamp;
        this.eventVersion = eventVersion;
        this.sessionInfo = sessionInfo;
        this.sessionId = sessionId;
    }

    /**
     * Builds a new map on each call with six keys. sessionInfo must be non-null, or reading its
     * initTimestamp throws.
     */
    @Override
    @NonNull
    public Map<String, ?> toMap() {
        HashMap<String, Object> baseParams = new HashMap<>();
        baseParams.put("connection_type", connectionType);
        baseParams.put("sdk_session_id", sessionId);
        long sdkSessionStartTimestamp = sessionInfo.initTimestamp;
        // An init timestamp of zero or below counts as unset, so the value from Constants is used
        // instead. For example, an initTimestamp of 0 reports the Constants timestamp, while 1700
        // is reported as is.
        if (sdkSessionStartTimestamp <= 0) {
            sdkSessionStartTimestamp = Constants.getSdkSessionStartTimestamp();
        }
        baseParams.put("sdk_init_timestamp", sdkSessionStartTimestamp);
        baseParams.put("event_version", eventVersion);
        baseParams.put("event_creation_timestamp", creationTimestamp);
        baseParams.put("event_id", eventId);
        return baseParams;
    }

}
