/*
 * Carries one ad request's fixed identity (ad type, placement, a random request id and its start
 * time). It also holds mutable settings that later stages set: session id, refresh and
 * auto-request flags, banner refresh settings, executor, show options, chosen network model and
 * auction data. It collects every AdDisplay handed out for the request, so one failure can be
 * reported to all of them. The copy constructor starts a fresh request for the same placement,
 * carrying over only settings and none of the earlier request's outcome.
 */
package com.fyber.fairbid.mediation.request;

import androidx.annotation.Nullable;

import com.fyber.fairbid.AuctionData;
import com.fyber.fairbid.InternalBannerOptions;
import com.fyber.fairbid.ads.ShowOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One ad request (type, placement, flags and timing) as it travels through the waterfall, the
 * auction and the show.
 */
public class MediationRequest {

    private final Constants.AdType adType;
    private final int placementId;
    /**
     * A new random UUID for every instance, the copy constructor included, so no two requests
     * share an id.
     */
    private final String requestId;
    /**
     * Wall-clock milliseconds at construction, so a copy starts its own timing instead of
     * inheriting the old one.
     */
    private final long timeStartedAt;
    /**
     * Copy-on-write, so sendDisplayFailed can iterate while another thread adds a display: the
     * loop walks a snapshot, and a display added meanwhile is not visited.
     */
    private final List<AdDisplay> displays = new CopyOnWriteArrayList<>();

    private String mediationSessionId;
    private boolean refresh;
    private boolean autoRequest;
    private boolean cancelled;
    private int bannerRefreshInterval;
    private int bannerRefreshLimit;
    private ScheduledExecutorService executorService;
    private ShowOptions showOptions;
    private NetworkModel networkModel;
    private AuctionData auctionData;
    private boolean impressionStoreUpdated;
    private InternalBannerOptions internalBannerOptions;

    public MediationRequest(Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
        this.requestId = UUID.randomUUID().toString();
        this.timeStartedAt = System.currentTimeMillis();
    }

    /**
     * A new request (own id and start time) for the same placement, with the same settings.
     */
    public MediationRequest(MediationRequest other) {
        // Carried over: session id, refresh flag, banner interval and limit, executor and banner
        // options. Left at their defaults: autoRequest and cancelled are false, show options,
        // network model and auction data are absent, impressionStoreUpdated is false, and the
        // display list is empty.
        this(other.adType, other.placementId);
        this.mediationSessionId = other.mediationSessionId;
        this.refresh = other.refresh;
        this.bannerRefreshInterval = other.bannerRefreshInterval;
        this.bannerRefreshLimit = other.bannerRefreshLimit;
        this.executorService = other.executorService;
        this.internalBannerOptions = other.internalBannerOptions;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public int getPlacementId() {
        return placementId;
    }

    @Nullable
    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getMediationSessionId() {
        return mediationSessionId;
    }

    public void setMediationSessionId(@Nullable String mediationSessionId) {
        this.mediationSessionId = mediationSessionId;
    }

    public long getTimeStartedAt() {
        return timeStartedAt;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isAutoRequest() {
        return autoRequest;
    }

    /**
     * The flag can only be raised; nothing here clears it, and unlike refresh a copy does not
     * inherit it.
     */
    public void setAutoRequest() {
        this.autoRequest = true;
    }

    public void setRefresh() {
        this.refresh = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public int getBannerRefreshLimit() {
        return bannerRefreshLimit;
    }

    public void setBannerRefreshLimit(int bannerRefreshLimit) {
        this.bannerRefreshLimit = bannerRefreshLimit;
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    @Nullable
    public ShowOptions getShowOptions() {
        return showOptions;
    }

    public void setShowOptions(ShowOptions showOptions) {
        this.showOptions = showOptions;
    }

    public void setNetworkModel(NetworkModel networkModel) {
        this.networkModel = networkModel;
    }

    public void setAuctionData(AuctionData auctionData) {
        this.auctionData = auctionData;
    }

    public void setImpressionStoreUpdated(boolean impressionStoreUpdated) {
        this.impressionStoreUpdated = impressionStoreUpdated;
    }

    public void setInternalBannerOptions(InternalBannerOptions internalBannerOptions) {
        this.internalBannerOptions = internalBannerOptions;
    }

    public InternalBannerOptions getInternalBannerOptions() {
        return internalBannerOptions;
    }

    public void addDisplay(AdDisplay display) {
        displays.add(display);
    }

    /**
     * Reports a failed display to every display this request has handed out.
     */
    public void sendDisplayFailed(DisplayResult result) {
        // Every display gets the same result object; with no displays nothing is sent, and a
        // display added twice gets it twice.
        for (AdDisplay display : displays) {
            display.displayEventStream.sendEvent(result);
        }
    }
}
