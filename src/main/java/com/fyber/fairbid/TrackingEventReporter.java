/*
 * Turns ad lifecycle futures and event streams into analytics events and tracking URL requests.
 * onEvent forwards each show event that is not an auto request to trackAdShow. For a filled
 * result, trackAdShow attaches listeners to the AdDisplay. A confirmed display sends show success
 * (except for refreshes) and the impression URL. For non-banners, display failures send timeout or
 * error events and a true close sends AD_CLOSE. Clicks send the click URL and AD_CLICK, and
 * rewarded completions send the completion URL and AD_COMPLETION. Every listener and every HTTP
 * request runs on executor.
 */
package com.fyber.fairbid;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ShowOptions;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.user.UserInfo;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the show, click, close and completion events of shown ads and triggers their tracking URLs.
 */
public class TrackingEventReporter implements EventStream.EventListener<AdEvents.AdEvent> {
    /**
     * Runs all listener callbacks registered here and triggers all tracking URL requests.
     */
    public final ExecutorService executor;
    public final AnalyticsManager analyticsManager;
    public final Utils.ClockHelper timeSource;

    public TrackingEventReporter(ExecutorService executor, AnalyticsManager analyticsManager, Utils.ClockHelper timeSource) {
        this.executor = executor;
        this.analyticsManager = analyticsManager;
        this.timeSource = timeSource;
    }

    public final void trackAdShow(@NonNull final WaterfallAuditResult result,
                                  final AdDisplay display,
                                  final MediationRequest mediationRequest) {
        // An unfilled result registers no listeners, so nothing is ever tracked for it.
        if (result.isFilled()) {
            Constants.AdType adType = result.placement.getAdType();
            TrackingUrls trackingUrls = result.fillResult.getTrackingUrls();

            final String impressionUrl = trackingUrls.impressionUrl;

            SettableFuture<Boolean> adDisplayedListener = display.adDisplayedListener;
            SettableFuture.Listener<Boolean> displayedListener = new SettableFuture.Listener<Boolean>() {
                @Override
                public void onComplete(Boolean displayed, Throwable t) {
                    Logger.debug("TrackingEventReporter - result: " + displayed);

                    // A false or null result reports nothing here; display failures arrive through
                    // displayEventStream instead.
                    if (displayed == Boolean.TRUE) {
                        if (!mediationRequest.isRefresh()) {
                            // Refreshed requests do not report a show success
                            trackShowResult(
                                    TrackingEventReporter.ShowStatus.SUCCESS,
                                    result,
                                    null
                            );
                        }
                        // The impression URL is sent for refreshed requests as well; only the
                        // analytics show success is skipped for them.
                        reportImpressionIfUrlFound(impressionUrl, executor);
                    }
                }
            };
            adDisplayedListener.addListener(
                    new SettableFuture.ListenerRunnable(adDisplayedListener, displayedListener),
                    executor
            );

            // Banners get no display-failure or close tracking.
            if (result.placement.getAdType() != Constants.AdType.BANNER) {
                display.displayEventStream.addListener(
                    new EventStream.EventListener<DisplayResult>() {
                        @Override
                        public void onEvent(@NonNull DisplayResult event) {
                            Logger.debug(
                                "TrackingEventReporter - DisplayResult: " + event
                            );

                            if (!event.isSuccess()) {
                                DisplayResult.Error error = event.getError();

                                // Only an error typed TIMEOUT sends SHOW_FAIL_TIMEOUT; a null
                                // error or any other type falls through to a generic show error.
                                if (error != null &&
                                    error.getErrorType() == DisplayResult.ErrorType.TIMEOUT) {
                                    trackShowTimeout(
                                        result,
                                        event.getDisplayTimeout()
                                    );
                                } else {
                                    String errorMessage = event.getErrorMessage();
                                    trackShowResult(
                                        TrackingEventReporter.ShowStatus.ERROR,
                                        result,
                                        errorMessage
                                    );
                                }
                            }
                        }
                    },
                    executor
                );

                display.closeListener.addListener(
                    (closed, error) -> trackAdClose(result, closed, error),
                    executor
                );
            }

            String clickUrl = trackingUrls.clickUrl;
            // A banner can be clicked many times, so every click event is tracked; other types
            // track only the first click, through eventFuture.
            if (adType == Constants.AdType.BANNER) {
                display.clickEventStream.addListener(clicked -> trackClickWithUrl(clickUrl, result, clicked), executor);
            } else {
                // A future completes once, so for non-banner types only the first click is
                // reported; a failed future only logs.
                AbstractFuture clickFuture = display.clickEventStream.eventFuture;
                clickFuture.addListener(new AdapterInitializer.Callback(clickFuture) {
                    @Override
                    public void onResult(Object clicked, Exception error) {
                        if (error == null) {
                            // With an empty or null URL the click is still reported to analytics.
                            if (!TextUtils.isEmpty(clickUrl)) {
                                sendClickUrl(clickUrl);
                            }
                            trackAdClick(result);
                        } else {
                            Logger.debug("TrackingEventReporter - Click callback not successful - " + error);
                        }
                    }
                }, executor);
            }

            String completionUrl = trackingUrls.completionUrl;
            // Only rewarded ads report completion, and only when the reward future completes with
            // TRUE.
            if (adType == Constants.AdType.REWARDED) {
                AbstractFuture rewardListener = display.rewardListener;
                rewardListener.addListener(new AdapterInitializer.Callback(rewardListener) {
                    @Override
                    public void onResult(Object success, Exception error) {
                        if (success == Boolean.TRUE) {
                            if (!TextUtils.isEmpty(completionUrl)) {
                                sendCompletionUrl(completionUrl, mediationRequest.getShowOptions());
                            }
                            trackAdCompletion(result);
                        } else {
                            Logger.debug("TrackingEventReporter - Completion callback not successful - " + error);
                        }
                    }
                }, executor);
            }
        }
    }

    @Override
    public void onEvent(@NonNull AdEvents.AdEvent event) {
        // type 1 is a show event
        if (event.getType() == 1) {
            AdEvents.ShowEvent adShowEvent = (AdEvents.ShowEvent) event;

            // Show events from auto requests are ignored, so their shows, clicks and closes are
            // not tracked here.
            if (!adShowEvent.isAutoRequest) {
                WaterfallAuditResult auditResult = adShowEvent.auditResult;
                trackAdShow(
                        auditResult,
                        adShowEvent.adDisplay,
                        auditResult.mediationRequest
                );
            }
        }
    }

    private void trackAdClose(WaterfallAuditResult waterfallAuditResult, Boolean closed, Throwable t) {
        // A close completed with false, null or an error is not reported.
        if (closed == Boolean.TRUE) {
            trackAdClose(waterfallAuditResult);
        }
    }

    private void trackClickWithUrl(String clickUrl, WaterfallAuditResult result, Boolean clicked) {
        // Each TRUE click event on the stream is reported separately; any other value only logs.
        if (clicked == Boolean.TRUE) {
            if (!TextUtils.isEmpty(clickUrl)) {
                sendClickUrl(clickUrl);
            }
            trackAdClick(result);
        } else {
            Logger.debug("TrackingEventReporter - Click callback not successful");
        }
    }

    private void reportImpressionIfUrlFound(String impressionUrl, ExecutorService executor) {
        // TextUtils.isEmpty treats both null and "" as missing.
        if (!TextUtils.isEmpty(impressionUrl)) {
            Logger.automation("Reporting 'impression': " + impressionUrl);
            // The request is only built and triggered on executor; its response is not examined
            // here.
            HttpClient.createHttpConnectionBuilder(impressionUrl)
                    .build()
                    .trigger(executor);
        } else {
            Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad" +
                    " because impression URL was not found");
        }
    }

    /**
     * The JSON body holds optional custom_parameters, a seconds timestamp and a hash. Each
     * JSONException only drops that part, and the request is still sent.
     */
    private void sendCompletionUrl(String url, ShowOptions showOptions) {
        JsonRequestBody requestBody = new JsonRequestBody();

        if (showOptions != null) {
            try {
                Map<String, String> customParameters = showOptions.getCustomParameters();
                // Custom parameters are added only when present and non-empty.
                if (customParameters != null && !customParameters.isEmpty()) {
                    requestBody.json.put("custom_parameters", new JSONObject(customParameters));
                }
            } catch (JSONException ignored) { }
        }

        try {
            // timestamp in seconds
            Date currentDate = new Date();
            // Integer division truncates, so 12_345_678 ms becomes 12_345 s.
            long hashNumber = currentDate.getTime() / 1000L;
            requestBody.json.put("timestamp", hashNumber);

            // Uses the same Date as the timestamp, so both fields describe one moment.
            String formattedDateOfHash = JsonRequestBody.dateFormat.format(currentDate);
            String secretToken = "COMPLETION_HASH_SALT";
            // The hash input joins the URL, the formatted date and a fixed salt with no
            // separators; it is then digested with SHA512 through Utils.
            String formattedHashString = String.format(Locale.ENGLISH, "%s%s%s", url, formattedDateOfHash, secretToken);

            String hash = Utils.generateDigestForString(formattedHashString, "SHA512");
            requestBody.json.put("hash_value", hash);
        } catch (JSONException ignored) {
        }

        Logger.automation("Reporting 'completion': " + url);
        HttpClient.createHttpConnectionBuilder(url)
                .withPostBodyProvider(new JsonPostBodyProvider(requestBody.json))
                .build()
                .trigger(executor);
    }

    /**
     * Selects which analytics event trackShowResult builds.
     */
    public enum ShowStatus {
        SUCCESS, ERROR;
    }

    /**
     * Sends SHOW_SUCCESS with ecpm, user id and custom parameters, or SHOW_FAIL_ERROR with the
     * error message; both carry age, both latencies and the network headers.
     */
    public final void trackShowResult(@NonNull ShowStatus showStatus,
                                      @NonNull WaterfallAuditResult result,
                                      @Nullable String errorMessage) {
        // Both latencies share one clock reading; for example, startTime 1000, endTime 1500 and
        // now 4000 give displayLatency 2500 and requestLatency 3000.
        long current = System.currentTimeMillis();
        long displayLatency = current - result.endTime;
        long requestLatency = current - result.startTime;

        AnalyticsEvent analyticsEvent;

        switch (showStatus) {
            case SUCCESS:
                analyticsEvent = analyticsManager.applyAgeAndLatency(
                        analyticsManager.eventBuilderFactory.create(EventType.SHOW_SUCCESS),
                        result, displayLatency, requestLatency
                );
                analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
                Double ecpm = analyticsManager.extractPricing(result.fillResult);
                analyticsEvent.extras.put("ecpm", ecpm);

                String userId = UserInfo.getUserId();
                analyticsEvent.extras.put("user_id", userId);

                ShowOptions showOptions = result.mediationRequest.getShowOptions();
                if (showOptions != null) {
                    Map<String, String> customParameters = showOptions.getCustomParameters();
                    // The custom parameters are attached only when showOptions exist and hold at
                    // least one entry.
                    if (customParameters != null && !customParameters.isEmpty()) {
                        analyticsEvent.customParams = new CustomParams(customParameters);
                    }
                }

                analyticsManager.eventReporter.report(analyticsEvent);
                break;
            case ERROR:
                analyticsEvent = analyticsManager.applyAgeAndLatency(
                        analyticsManager.eventBuilderFactory.create(EventType.SHOW_FAIL_ERROR),
                        result, displayLatency, requestLatency
                );
                // For display failures errorMessage comes from the DisplayResult and may be null.
                analyticsEvent.extras.put("error_message", errorMessage);
                analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
                analyticsManager.eventReporter.report(analyticsEvent);
                break;
        }
    }

    /**
     * Same latency math as trackShowResult, with the display timeout stored as a long extra.
     */
    private void trackShowTimeout(@NonNull WaterfallAuditResult result, int timeout) {
        long current = System.currentTimeMillis();
        long displayLatency = current - result.endTime;
        long requestLatency = current - result.startTime;

        AnalyticsEvent analyticsEvent = analyticsManager.applyAgeAndLatency(
                analyticsManager.eventBuilderFactory.create(EventType.SHOW_FAIL_TIMEOUT),
                result, displayLatency, requestLatency
        );
        analyticsEvent.extras.put("display_timeout", (long) timeout);
        analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
        analyticsManager.eventReporter.report(analyticsEvent);
    }

    public final void trackAdClick(@NonNull WaterfallAuditResult result) {
        long current = System.currentTimeMillis();
        // Latency is measured from result.elapsedTime; for example, elapsedTime 2000 and now 9000
        // give 7000.
        long latency = current - result.elapsedTime;

        AnalyticsEvent analyticsEvent = analyticsManager.applyAuditResult(
                analyticsManager.eventBuilderFactory.create(EventType.AD_CLICK),
                result
        );
        analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
        analyticsEvent.extras.put("latency", latency);

        analyticsManager.eventReporter.report(analyticsEvent);
    }

    /**
     * Reached only through the close listener in trackAdShow, after a TRUE close.
     */
    private void trackAdClose(@NonNull WaterfallAuditResult result) {
        long current = System.currentTimeMillis();
        long latency = current - result.elapsedTime;

        AnalyticsEvent analyticsEvent = analyticsManager.applyAuditResult(
                analyticsManager.eventBuilderFactory.create(EventType.AD_CLOSE),
                result
        );
        analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
        analyticsEvent.extras.put("latency", latency);

        analyticsManager.eventReporter.report(analyticsEvent);
    }

    /**
     * Reached only for rewarded ads whose reward future completed with TRUE.
     */
    private void trackAdCompletion(@NonNull WaterfallAuditResult result) {
        long current = System.currentTimeMillis();
        long latency = current - result.elapsedTime;

        AnalyticsEvent analyticsEvent = analyticsManager.applyAuditResult(
                analyticsManager.eventBuilderFactory.create(EventType.AD_COMPLETION),
                result
        );
        analyticsEvent.networkHeaders = analyticsManager.createNetworkHeaders(result.auditState);
        analyticsEvent.extras.put("latency", latency);

        analyticsManager.eventReporter.report(analyticsEvent);
    }

    /**
     * Callers skip this method for empty URLs; the request is triggered on executor without
     * reading the response.
     */
    public final void sendClickUrl(@NonNull String url) {
        Logger.automation("Reporting 'click': " + url);
        HttpClient.createHttpConnectionBuilder(url)
                .build()
                .trigger(executor);
    }

}
