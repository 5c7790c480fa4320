/*
 * Connects the mediation layer to the marketplace bridge for interstitial, rewarded and banner
 * ads. The constructor initializes the bridge with the app, the configured app id, the SDK version
 * and the logging flag. performNetworkFetch reads auction data and metadata from the fetch
 * options, asks the bridge to load the requested type and returns a future that the matching load
 * callback is given. Loaded ads are wrapped as CachedAd objects whose show method builds an
 * AdDisplay and forwards the bridge's show, click, close and reward events into its streams and
 * listeners. Banners are built in a BannerContainer on the UI thread and need a foreground
 * activity.
 */
package com.fyber.fairbid;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FyberMarketplaceAdapter extends NetworkAdapter {

	/**
	 * Created once in the constructor; every ad load and the mute setting go through this bridge.
	 */
	public final MarketplaceBridge bridge;

	@NonNull
	@Override
	public List<String> getCredentialsInfo() {
		// No credential keys are listed, and areCredentialsAvailable reports true unconditionally.
		return Collections.emptyList();
	}

	public FyberMarketplaceAdapter(@NonNull ContextReference reference) {
		// The bridge is initialized during construction, using the application from the reference,
		// the configured app id, the SDK version and whether logging is enabled.
		bridge = MarketplaceBridge.initialize(
				reference.getApp(),
				FairBid.config.getAppId(),
				FairBid.SDK_VERSION,
				Logger.isEnabled()
		);
		// Kept so the wrappers can later fetch the application context for full-screen ads and the
		// foreground activity for banners.
		contextReference = reference;

		Logger.debug("VampAdapter - Starting Fyber Marketplace...");
	}

	@Override
	public Network getNetwork() {
		return Network.FYBERMARKETPLACE;
	}

	@Override
	public int getIconResource() {
		return R.drawable.fb_ic_network_default;
	}

	@Override
	public String getMarketingVersion() {
		// Same value that is passed to the bridge at initialization.
		return FairBid.SDK_VERSION;
	}

	@Override
	public void setGdprConsent(int consent) {
	}

	/**
	 * The configured and the full capability sets are identical and match the three cases handled
	 * in performNetworkFetch.
	 */
	@Override
	public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
	}

	@Override
	public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
	}

	@Override
	public List<String> getActivities() {
		return Arrays.asList(
				"com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
				"com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
				"com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
		);
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList(
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.INTERNET"
		);
	}

	@Override
	public boolean isOnBoard() {
		return true;
	}

	@Override
	public void onInit() {
		Logger.debug("VampAdapter - Fyber - onInit");
	}

	@Override
	public void muteAdsOnStart(boolean muted) {
		// The preference goes directly to the bridge; the adapter stores nothing.
		bridge.setMuted(muted);
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean onBackPressed() {
		// Back presses are never consumed here.
		return false;
	}

	@Override
	public boolean areCredentialsAvailable() {
		return true;
	}

	@Override
	public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
		// The marketplace ad is dereferenced without a check, so fetch options for this network
		// must carry one; its auction JSON and init-data map go unchanged to whichever load call
		// runs.
		FmpAd vampAuctionResponse = fetchOptions.getMarketplaceAd();
		JSONObject auctionData = vampAuctionResponse.budgetAuctionDataJson;
		Map<String, String> marketplaceMetaData = vampAuctionResponse.marketplaceInitDataMap;

		// The future is returned before loading finishes; for the three supported types the load
		// callback receives it, and only the default branch sets it right away.
		final SettableFuture<DisplayableFetchResult> resultFuture = SettableFuture.create();
		// The numeric placement id becomes its decimal string, e.g. 1234 becomes "1234".
		String placementId = String.valueOf(fetchOptions.getPlacement().getId());
		switch (fetchOptions.getAdType()) {
			case INTERSTITIAL:
				bridge.loadInterstitialAd(
						placementId,
						auctionData,
						marketplaceMetaData,
						new InterstitialLoadCallback(this, resultFuture)
				);
				break;
			case REWARDED:
				bridge.loadRewardedAd(
						placementId,
						auctionData,
						marketplaceMetaData,
						new RewardedLoadCallback(this, resultFuture)
				);
				break;
			case BANNER:
				bridge.loadBannerAd(
						placementId,
						auctionData,
						marketplaceMetaData,
						new BannerLoadCallback(this, resultFuture)
				);
				break;
			// Any other ad type fails at once with a FetchFailure whose RequestFailure comes from
			// toRequestFailure, which yields UNKNOWN, plus a message naming the type.
			default:
				Logger.error("VampAdapter - ¯\\_(ツ)_/¯");
				resultFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(this, MarketplaceAdLoadError.UNSUPPORTED_AD_TYPE), "Unsupported ad type " + fetchOptions.getAdType())));
		}

		return resultFuture;
	}

	/**
	 * Inner class so show can reach the adapter's context reference; its display field is replaced
	 * on every show call.
	 */
	public class InterstitialAdWrapper implements CachedAd {
		public AdDisplay display;
		public final MarketplaceInterstitialAd interstitialAd;

		public InterstitialAdWrapper(MarketplaceInterstitialAd interstitialAd) {
			this.interstitialAd = interstitialAd;
		}

		@Override
		public boolean isAvailable() {
			return interstitialAd.isAvailable();
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest) {
			Context context = getContextReference().getApp();
			// The listener below reads the display field at event time, not a local, so events
			// arriving after a later show call go to the newer AdDisplay.
			display = AdDisplay.newBuilder().build();
			interstitialAd.show(context, new MarketplaceInterstitialDisplayEventsListener() {
				@Override
				public void onShowError(@NonNull MarketplaceAdShowError error) {
					// Whatever the bridge error is, the result is INTERNAL_ERROR with the same
					// fixed message.
					display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(
							DisplayResult.ErrorType.INTERNAL_ERROR, "The Marketplace ad could not be shown", null)));
				}

				@Override
				public void onShow() {
					display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
				}

				@Override
				public void onClose() {
					// Closing completes closeListener with true; click events go to a separate
					// stream and may repeat.
					display.closeListener.set(true);
				}

				@Override
				public void onClick() {
					display.clickEventStream.sendEvent(true);
				}
			});
			return display;
		}
	}

	/**
	 * Same event mapping as the interstitial wrapper, plus onReward, which completes
	 * rewardListener with true.
	 */
	public class RewardedAdWrapper implements CachedAd {

		public AdDisplay display;
		public final MarketplaceRewardedAd rewardedAd;

		public RewardedAdWrapper(MarketplaceRewardedAd rewardedAd) {
			this.rewardedAd = rewardedAd;
		}

		@Override
		public boolean isAvailable() {
			return rewardedAd.isAvailable();
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest) {
			Context context = getContextReference().getApp();
			display = AdDisplay.newBuilder().build();
			rewardedAd.show(context, new MarketplaceRewardedDisplayEventsListener() {
				@Override
				public void onShowError(@NonNull MarketplaceAdShowError error) {
					display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(
							DisplayResult.ErrorType.INTERNAL_ERROR, "The Marketplace ad could not be shown", null)));
				}

				@Override
				public void onShow() {
					display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
				}

				@Override
				public void onClose() {
					display.closeListener.set(true);
				}

				@Override
				public void onClick() {
					display.clickEventStream.sendEvent(true);
				}

				@Override
				public void onReward() {
					display.rewardListener.set(true);
				}
			});
			return display;
		}
	}

	/**
	 * Unlike the full-screen wrappers, availability is always true and the view is created only
	 * when show runs.
	 */
	public class BannerAdWrapper implements CachedAd, BannerWrapper {
		public AdDisplay display;
		public BannerContainer bannerView;
		@Nullable
		public OnSizeChangeListener sizeChangeListener;
		public final MarketplaceBannerAd bannerAd;

		public BannerAdWrapper(MarketplaceBannerAd bannerAd) {
			this.bannerAd = bannerAd;
		}

		@Override
		public boolean isUsingFullWidth() {
			return true;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest) {
			display = AdDisplay.newBuilder().build();
			// View creation is posted to the UI thread while a DisplayResult wrapping this banner
			// is sent immediately, so the stream can get that result before the view exists, then
			// SUCCESS or an error from displayBanner.
			uiThreadExecutorService.execute(this::displayBanner);
			display.displayEventStream.sendEvent(new DisplayResult(this));
			return display;
		}

		private void displayBanner() {
			// Without a foreground activity, no view is built and an INTERNAL_ERROR result is
			// sent, leaving bannerView as it was, null on a first show.
			Activity activity = getContextReference().getForegroundActivity();
			if (activity != null) {
				bannerView = new BannerContainer(activity);
				bannerView.setContentDescription("FmpNetwork_Banner");
				bannerAd.showInView(bannerView, new MarketplaceBannerDisplayEventsListener() {
					@Override
					public void onShow() {
						display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
					}

					@Override
					public void onSizeChange(int newWidth, int newHeight) {
						// Size changes are dropped until setSizeChangeListener supplies a
						// listener.
						if (sizeChangeListener != null) {
							sizeChangeListener.onSizeChange(newWidth, newHeight);
						}
					}

					@Override
					public void onClick() {
						display.clickEventStream.sendEvent(true);
					}
				});
			} else {
				display.displayEventStream.sendEvent(
						new DisplayResult(new DisplayResult.Error(
								DisplayResult.ErrorType.INTERNAL_ERROR,
								"There's no foreground activity to show the banner",
								null
						))
				);
			}
		}

		@Override
		public int getAdWidth() {
			return bannerAd.getAdWidth();
		}

		@Override
		public int getAdHeight() {
			return bannerAd.getAdHeight();
		}

		@Override
		public boolean canRefresh() {
			return bannerAd.canRefresh();
		}

		@Override
		public View getRealBannerView() {
			// Null until displayBanner has built the container on the UI thread.
			return bannerView;
		}

		@Override
		public void setSizeChangeListener(@Nullable OnSizeChangeListener onSizeChangeListener) {
			sizeChangeListener = onSizeChangeListener;
		}

		@Override
		public boolean destroyBanner(boolean shouldComplete) {
			// Destroys the bridge banner whatever shouldComplete is and always reports true;
			// bannerView keeps its reference.
			bannerAd.destroy();
			return true;
		}
	}

	// Every load error currently maps to an unknown request failure
	public static RequestFailure toRequestFailure(FyberMarketplaceAdapter fyberMarketplaceAdapter, MarketplaceAdLoadError error) {
		// The listed cases fall through to default, so e.g. UNSUPPORTED_AD_TYPE from
		// performNetworkFetch also gives UNKNOWN.
		switch (error) {
			case FAILED_TO_LOAD_AD:
			case UNSUPPORTED_AD_TYPE:
			case FMP_NOT_READY_TO_LOAD_ADS:
			case FAILED_TO_PARSE_AD_CONTENT:
			default:
				return RequestFailure.UNKNOWN;
		}
	}

	/**
	 * Holds the marketplace banner view; displayBanner creates a new one on each show, with the
	 * foreground activity as context.
	 */
	public static class BannerContainer extends FrameLayout {
		public BannerContainer(Context context) {
			super(context);
		}

		// Children are centered inside the container
		@Override
		public LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
			// The cast holds because FrameLayout generates FrameLayout.LayoutParams; gravity is
			// forced to CENTER whatever the incoming params requested.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) super.generateLayoutParams(lp);
			flp.gravity = Gravity.CENTER;
			return flp;
		}

		// With a known height, the container takes exactly the given width and height
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Example: width size 1080 and height size 250 measure as exactly 1080x250 even under
			// AT_MOST; a height size of 0, as UNSPECIFIED often gives, keeps the parent's specs so
			// the children decide.
			if (height > 0) {
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
