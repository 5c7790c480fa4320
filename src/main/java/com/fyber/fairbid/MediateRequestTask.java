/*
 * Fetches the mediate configuration over HTTP under a retry schedule and stores it in the
 * requester's configuration future, the state that every run shares. start is the only way in: it
 * builds the task, binds it to a retry task on the requester's executor and starts that task. Each
 * run routes a JSON reply to onResponse and every other outcome to onFailure.
 */
package com.fyber.fairbid;

import android.text.TextUtils;

import com.fyber.FairBid;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.connection.HttpConnection;
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One mediate request: a GET of the requester's url. The first successful reply becomes the
 * configuration (its adapters are initialized and started, then the configuration future
 * completes); a later one refreshes the placements of that configuration. A failed attempt is
 * retried through retryTask; when it has no attempt left, a configuration still missing fails.
 */
public class MediateRequestTask implements Runnable {

    public final MediateEndpointRequester requester;
    /**
     * The clock helper is only passed on to a new mediation configuration.
     */
    public final Utils.ClockHelper clockHelper;
    /**
     * The retry task this task runs under.
     */
    private BaseRetryTask retryTask;

    /**
     * The constructor is private so that every task is created by start, which always sets
     * retryTask before the task can run.
     */
    private MediateRequestTask(MediateEndpointRequester requester, Utils.ClockHelper clockHelper) {
        this.requester = requester;
        this.clockHelper = clockHelper;
    }

    /**
     * Sends a new mediate request on the requester's executor, retried on the schedule.
     */
    public static void start(MediateEndpointRequester requester, Utils.ClockHelper clockHelper,
                             BaseRetryTask.RetryScheduleBuilder schedule) {
        MediateRequestTask task = new MediateRequestTask(requester, clockHelper);
        task.retryTask = new BaseRetryTask(task, schedule, requester.executorService);
        // retryTask is assigned before start, because a run that fails calls retryTask.retry() and
        // would otherwise find it null.
        task.retryTask.start();
    }

    @Override
    public void run() {
        String url = requester.requestUrl;
        // A missing endpoint fails like a network error, so it too goes through retry and may
        // finally fail the future.
        if (TextUtils.isEmpty(url)) {
            onFailure("no mediate endpoint is set (system property fairbid.mediate.endpoint)");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Without an app id, the request is sent with no parameters.
        if (FairBid.config.getAppId() != null) {
            params.put("app_id", FairBid.config.getAppId());
        }
        HttpConnection<Object> connection = HttpClient.<Object>createHttpConnectionBuilder(url)
                .withRequestParams(params)
                .withResponseHandler(new JsonObjectResponseHandler() {
                    @Override
                    public void onSuccess(int code, Map<String, List<String>> headers, Object body) {
                        // A success status without a JSON object body counts as a failure and is
                        // retried.
                        if (body instanceof JSONObject) {
                            onResponse((JSONObject) body);
                        } else {
                            onFailure("empty response");
                        }
                    }

                    @Override
                    public void onError(int code, Map<String, List<String>> headers, Object body, String message) {
                        onFailure("status " + code + " - " + message);
                    }
                })
                .build();
        try {
            connection.call();
        } catch (IOException e) {
            // A null exception message reaches the log as the text null.
            onFailure(e.getMessage());
        }
    }

    private void onResponse(JSONObject json) {
        Logger.debug("MediateRequestTask - mediate configuration received");
        // A null here takes the first-configuration branch; otherwise the parser of the stored
        // configuration refreshes its model in place.
        MediationConfig current = AdapterInitializer.getOrDefault(requester.getConfigurationCacheFuture(), null);
        if (current != null) {
            current.getMediateResponseParser().refreshModel(json);
        } else {
            MediationConfig config = new MediationConfig(json, requester.adapterPool, requester.impressionsStore,
                    requester.executorService, requester.contextRef, clockHelper);
            MediateResponseParser parser = config.getMediateResponseParser();
            requester.adapterPool.configureAdapters(parser.getAdapterConfigurations());
            requester.getConfigurationCacheFuture().set(config);
            // The analytics fallback is set from the events section only after the future
            // completes, and only for the first configuration.
            AnalyticsManager.getInstance().setFallbackProvider(parser.getSDKConfiguration().<RemoteConfig>get("events", null));
        }
        // Refresh listeners hear about both the first configuration and every later refresh.
        requester.notifyRefreshListeners();
    }

    private void onFailure(String reason) {
        Logger.error("MediateRequestTask - the mediate request failed: " + reason);
        // retry is called before the check, so the failure that uses up the last attempt is the
        // one that can fail the future. A future that is already set keeps its configuration.
        retryTask.retry();
        if (!retryTask.isFinished()) {
            return;
        }
        if (!requester.getConfigurationCacheFuture().isDone()) {
            requester.getConfigurationCacheFuture().setException(new IllegalStateException("The mediate configuration could not be retrieved"));
        }
    }
}
