/*
 * Keeps one holder per banner placement id, which the SDK executor and the UI thread share.
 * requestBanner records the host activity and starts the mediation request, and the first call
 * also subscribes onAdEvent to the ad lifecycle stream. A refresh whose audit ends unfilled goes
 * to onRefreshNoFill. The display result of a show event goes to onDisplayResult, which attaches
 * the banner on the UI thread and schedules the next refresh. A scheduled refresh copies the
 * request, marks it as a refresh and goes through requestBanner again, so the placement keeps its
 * holder.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The banner request path. A shown banner's view is added at the bottom of the host activity's
 * content view, in place of the placement's previous banner. While the banner can refresh, the
 * next one is requested (as a refresh) after the placement's refresh interval; a refresh without
 * a fill is retried after the interval until the refresh no-fill limit is reached.
 */
public final class BannerController {

    /**
     * compareAndSet lets exactly one caller add the lifecycle listener, even when several threads
     * make the first request at once.
     */
    private static final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Maps placement id to holder. This class only adds entries and never removes them, so a
     * placement keeps its holder and refresh count across requests.
     */
    private static final Map<Integer, BannerHolder> banners = new ConcurrentHashMap<>();

    private BannerController() {
    }

    public static void requestBanner(@Nullable Activity activity, MediationRequest request) {
        // Without an activity there is nowhere to attach a banner, so nothing is requested and no
        // holder is created.
        if (activity == null) {
            Logger.debug("BannerController - no foreground activity, the banner " + request.getPlacementId() + " is not requested");
            return;
        }
        MediationManager manager = MediationManager.getInstance();
        if (registered.compareAndSet(false, true)) {
            manager.adLifecycleEventStream.eventStream.addListener(BannerController::onAdEvent, manager.executorService);
        }
        BannerHolder holder = banners.get(request.getPlacementId());
        if (holder == null) {
            holder = new BannerHolder();
            banners.put(request.getPlacementId(), holder);
        }
        // Every request replaces the activity, refreshes included, so a banner attaches to the
        // latest request's activity. The reference is weak, so the holder does not keep a finished
        // activity alive.
        holder.activity = new WeakReference<>(activity);
        manager.requestAdWithTiming(request);
    }

    private static void onAdEvent(AdEvents.AdEvent event) {
        final BannerHolder holder = banners.get(event.placementId);
        // Events of other ad types, and events for placements never requested through this class,
        // are ignored.
        if (event.adType != Constants.AdType.BANNER || holder == null) {
            return;
        }
        MediationManager manager = MediationManager.getInstance();
        if (event instanceof AdLifecycleEventStream.RequestStartedEvent) {
            ((AdLifecycleEventStream.RequestStartedEvent) event).auditResultFuture.addListener(
                    (WaterfallAuditResult result, Throwable error) -> {
                        // Only a refresh that ends unfilled counts toward the limit. An unfilled
                        // first request schedules nothing here, and a failed audit (null result)
                        // is dropped.
                        if (result != null && !result.isFilled() && result.mediationRequest.isRefresh()) {
                            onRefreshNoFill(holder, result.mediationRequest);
                        }
                    }, manager.executorService);
        } else if (event instanceof AdEvents.ShowEvent) {
            final AdEvents.ShowEvent showEvent = (AdEvents.ShowEvent) event;
            // The first display result may already be in, so it is read from the stream's future.
            showEvent.adDisplay.displayEventStream.eventFuture.addListener(
                    (DisplayResult result, Throwable error) -> {
                        // A failed future (null result) neither attaches a banner nor schedules a
                        // refresh.
                        if (result != null) {
                            onDisplayResult(holder, showEvent.auditResult.mediationRequest, result);
                        }
                    }, manager.executorService);
        }
    }

    private static void onDisplayResult(final BannerHolder holder, MediationRequest request, DisplayResult result) {
        final BannerWrapper bannerWrapper = result.getBannerWrapper();
        final Activity activity = holder.activity.get();
        // A result without a banner, or an activity that is gone or finishing, ends the chain:
        // nothing is attached and no further refresh is scheduled.
        if (bannerWrapper == null || activity == null || activity.isFinishing()) {
            return;
        }
        // A shown banner resets the count, so the limit applies to consecutive refreshes without a
        // fill.
        holder.refreshNoFills = 0;
        // This callback runs on the manager's executor, and view changes have to happen on the UI
        // thread.
        activity.runOnUiThread(() -> holder.attach(activity, bannerWrapper));
        if (bannerWrapper.canRefresh()) {
            scheduleRefresh(holder, request);
        }
    }

    private static void onRefreshNoFill(BannerHolder holder, MediationRequest request) {
        AnalyticsManager.getInstance().reportBannerRefreshNoFill(request);
        holder.refreshNoFills++;
        // Example: with a limit of 3, the first and second no-fills reschedule (count 1, then 2).
        // The third reaches 3, and refreshing stops until a banner is shown again. A limit of 1 or
        // less stops at the first no-fill.
        if (holder.refreshNoFills < request.getBannerRefreshLimit()) {
            scheduleRefresh(holder, request);
        } else {
            Logger.debug("BannerController - the banner " + request.getPlacementId() + " stops refreshing after "
                    + holder.refreshNoFills + " refreshes without a fill");
        }
    }

    /**
     * The class-wide lock makes cancelling and replacing holder.refresh one step, so each holder
     * has at most one pending refresh.
     */
    private static synchronized void scheduleRefresh(final BannerHolder holder, final MediationRequest request) {
        int interval = request.getBannerRefreshInterval();
        // An interval of zero or less turns refreshing off, and any refresh already pending stays
        // as it is.
        if (interval <= 0) {
            return;
        }
        if (holder.refresh != null) {
            // The cancel does not interrupt, so a refresh that has already started completes its
            // request.
            holder.refresh.cancel(false);
        }
        holder.refresh = MediationManager.getInstance().executorService.schedule(() -> {
            Activity activity = holder.activity.get();
            if (activity != null && !activity.isFinishing()) {
                // The request is copied rather than changed, so the request passed in stays
                // unmarked.
                MediationRequest refreshRequest = new MediationRequest(request);
                refreshRequest.setRefresh();
                // Re-entering requestBanner reuses the placement's holder and updates its activity
                // reference.
                requestBanner(activity, refreshRequest);
            }
        }, interval, TimeUnit.SECONDS);
    }

    /**
     * The host activity of one banner placement and the banner it shows.
     */
    private static final class BannerHolder {
        /**
         * Written on the request path and read on the executor and in scheduled refreshes, hence
         * volatile. It starts empty, so get() returns null before any request.
         */
        volatile WeakReference<Activity> activity = new WeakReference<>(null);
        /**
         * Counts consecutive refreshes without a fill and is reset to zero by each shown banner.
         */
        volatile int refreshNoFills;
        /**
         * The pending refresh, read and replaced only inside scheduleRefresh.
         */
        ScheduledFuture<?> refresh;
        /**
         * The attached view and its wrapper, touched only in attach on the UI thread.
         */
        View bannerView;
        BannerWrapper bannerWrapper;

        /**
         * Runs on the UI thread.
         */
        void attach(Activity activity, BannerWrapper wrapper) {
            View view = wrapper.getRealBannerView();
            // A new view replaces the old one, which is detached and whose wrapper is destroyed.
            // When the same view comes again, it is kept as it is.
            if (bannerView != null && bannerView != view) {
                ViewGroup parent = (ViewGroup) bannerView.getParent();
                if (parent != null) {
                    parent.removeView(bannerView);
                }
                bannerWrapper.destroyBanner(false);
            }
            // Only a view without a parent is added, so a view already in a layout is never added
            // twice.
            if (view.getParent() == null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                // A full-width banner spans the content view, and any other banner uses the ad's
                // own width. Both sit centred at the bottom.
                int width = wrapper.isUsingFullWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : wrapper.getAdWidth();
                content.addView(view, new FrameLayout.LayoutParams(width, wrapper.getAdHeight(),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
            bannerView = view;
            bannerWrapper = wrapper;
        }
    }
}
