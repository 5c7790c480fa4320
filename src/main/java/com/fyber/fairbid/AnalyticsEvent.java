/*
 * Holds one analytics event and turns it into the JSON body that gets posted. Factory.create
 * stamps each event with its type id, creation time, a fixed event version, the shared session
 * info, the factory's session id and the connection type. Callers then fill the optional parts.
 * toJson writes the common data at the top level and each part that is set under its own key.
 */
package com.fyber.fairbid;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its type and id, the common event data, and the parts that describe the
 * request, network, auction headers, framework and custom parameters it is about.
 */
public class AnalyticsEvent {

    public final EventType eventType;
    public final EventResponseHandler responseHandler;
    public final AdEvent data;
    /**
     * Written under "extras" only when not empty.
     */
    public final Map<String, Object> extras = new HashMap<>();

    @Nullable
    public RequestInfo requestInfo;
    @Nullable
    public MetricParams networkInfo;
    @Nullable
    public NetworkHeaders networkHeaders;
    @Nullable
    public FrameworkInfo frameworkInfo;
    @Nullable
    public CustomParamsSource customParams;
    @Nullable
    public List<String> adTypes;

    public AnalyticsEvent(EventType eventType, AdEvent data) {
        this.eventType = eventType;
        // A handler is created per event, keyed by the event type's id.
        this.responseHandler = new EventResponseHandler(eventType.id);
        this.data = data;
    }

    /**
     * The body the event is posted with: the common event data at the top level, each other part
     * under its own key when present.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject(data.toMap());
        // Put after the common data, so it replaces any "event_name" key that data.toMap() holds.
        json.put("event_name", eventType.name());
        putPart(json, "request", requestInfo);
        putPart(json, "network", networkInfo);
        putPart(json, "network_headers", networkHeaders);
        putPart(json, "framework", frameworkInfo);
        if (customParams != null) {
            // Custom params go in as the map gives them, without the text conversion the other
            // parts get.
            json.put("custom_params", new JSONObject(customParams.getCustomParams()));
        }
        if (adTypes != null) {
            json.put("ad_types", new JSONArray(adTypes));
        }
        if (!extras.isEmpty()) {
            json.put("extras", toJsonObject(extras));
        }
        return json;
    }

    /**
     * JSON values as they are; anything else (an enum, for example) as its text.
     */
    private static Object toJsonValue(@Nullable Object value) {
        Object wrapped = JSONObject.wrap(value);
        // A null value stays a JSON null, since wrap gives JSONObject.NULL for it; only values
        // that wrap rejects fall back to toString.
        return wrapped == null && value != null ? value.toString() : wrapped;
    }

    private static JSONObject toJsonObject(Map<String, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            json.put(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    private static void putPart(JSONObject json, String key, @Nullable MetricParams part) throws JSONException {
        if (part != null) {
            json.put(key, toJsonObject(part.toMap()));
        }
    }

    /**
     * Builds events that share one SDK session id and session info.
     */
    public static class Factory {

        /**
         * Goes into every event's data as its version.
         */
        private static final int EVENT_VERSION = 1;

        private final Utils.ClockHelper clock;
        private final SessionInfo sessionInfo;
        private final Context context;
        /**
         * Drawn once per factory, so every event it builds shares one session id.
         */
        private final String sessionId = UUID.randomUUID().toString();

        public Factory(Utils.ClockHelper clock, SessionInfo sessionInfo, Context context) {
            this.clock = clock;
            this.sessionInfo = sessionInfo;
            this.context = context;
        }

        public AnalyticsEvent create(EventType eventType) {
            // The timestamp is taken when the event is built, not when it is sent.
            AdEvent data = new AdEvent(eventType.id, clock.getCurrentTimeMillis(), EVENT_VERSION,
                    sessionInfo, sessionId, getConnectionType());
            return new AnalyticsEvent(eventType, data);
        }

        /**
         * "wifi", "mobile" and so on, or "unknown" when there is no active network.
         */
        private String getConnectionType() {
            String type = Utils.getConnectionType(context);
            return type == null ? "unknown" : type;
        }
    }
}
