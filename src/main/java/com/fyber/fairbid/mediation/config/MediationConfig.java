/*
 * Wraps one parsed mediate response together with the adapter pool it was parsed against. The
 * constructor does all the parsing at once: it hands the raw JSON, the same pool, and the store,
 * executor, context and clock to a new MediateResponseParser. So the parser and the pool returned
 * later always belong together. Callers read the configuration through that parser, and
 * getReportActiveUserUrl just forwards to it.
 */
package com.fyber.fairbid.mediation.config;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ImpressionsStore;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;

import org.json.JSONObject;

import java.util.concurrent.ScheduledExecutorService;

/**
 * One mediate configuration as received from the server, parsed, together with the adapter pool
 * it applies to.
 */
public class MediationConfig {

    private final MediateResponseParser mediateResponseParser;
    private final AdapterPool adapterPool;

    public MediationConfig(JSONObject json, AdapterPool adapterPool, ImpressionsStore impressionsStore,
                           ScheduledExecutorService executorService, ContextReference contextRef,
                           Utils.ClockHelper clockHelper) {
        this.adapterPool = adapterPool;
        // Parsing happens here, once per config, so a new response needs a new MediationConfig.
        this.mediateResponseParser = new MediateResponseParser(json, adapterPool, impressionsStore,
                executorService, contextRef, clockHelper);
    }

    public MediateResponseParser getMediateResponseParser() {
        return mediateResponseParser;
    }

    @Nullable
    public String getReportActiveUserUrl() {
        return mediateResponseParser.getReportActiveUserUrl();
    }

    public AdapterPool getAdapterPool() {
        return adapterPool;
    }
}
