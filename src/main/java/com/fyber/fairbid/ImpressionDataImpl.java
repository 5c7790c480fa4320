/*
 * Holds the values describing one shown ad impression and returns them through the ImpressionData
 * getters. create derives every value from a NetworkResult and its NetworkModel. Price accuracy
 * comes from the payout and demand type, and the instance id is set only for mediation demand. The
 * country code is read from the app context and upper-cased. The impression depth counts this ad
 * type's impressions in the session tracker.
 */
package com.fyber.fairbid;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

import java.util.Locale;

public class ImpressionDataImpl implements ImpressionData {

	public final PriceAccuracy priceAccuracy;
	public final Double netPayout;
	/**
	 * Fixed for every instance and not taken from the constructor.
	 */
	public final String currency = "USD";
	public final String demandSource;
	public final String renderingSdk;
	public final String renderingSdkVersion;
	public final String networkInstanceId;
	public final String countryCode;
	public final String impressionId;
	public final String advertiserDomain;
	public final String creativeId;
	public final String campaignId;
	public final int impressionDepth;
	@NonNull
	public String variantId;
	@NonNull
	public final PlacementType placementType;

	/**
	 * Creates impression data holding all the given values
	 */
	public ImpressionDataImpl(
			double netPayout, 
			@NonNull PriceAccuracy priceAccuracy,
			@NonNull String demandSource,
			@NonNull String renderingSdk,
			@NonNull String renderingSdkVersion,
			@Nullable String networkInstanceId,
			@NonNull PlacementType placementType,
			@Nullable String countryCode,
			@Nullable String impressionId,
			@Nullable String advertiserDomain,
			@Nullable String creativeId,
			@Nullable String campaignId,
			int impressionDepth,
			@NonNull String variantId) {

		// The primitive argument is boxed, so this field is never null and getNetPayout can unbox
		// it.
		this.netPayout = netPayout;
		this.priceAccuracy = priceAccuracy;
		this.demandSource = demandSource;
		this.renderingSdk = renderingSdk;
		this.renderingSdkVersion = renderingSdkVersion;
		this.networkInstanceId = networkInstanceId;
		this.placementType = placementType;
		this.countryCode = countryCode;
		this.impressionId = impressionId;
		this.advertiserDomain = advertiserDomain;
		this.creativeId = creativeId;
		this.campaignId = campaignId;
		this.impressionDepth = impressionDepth;
		this.variantId = variantId;
	}

	/**
	 * Factory method to create a new instance
	 * @param result the network result of the impression
	 * @param networkPayout the net payout of the impression
	 * @param sessionTracker the session tracker
	 * @return an instance of ImpressionData with the proper correspondent values
	 */
	@NonNull
	public static ImpressionData create(
			@NonNull NetworkResult result,
			double networkPayout,
			@Nullable UserSessionTracker sessionTracker) {

		NetworkModel networkModel = result.getNetworkModel();
		NetworkModel.DemandType type = networkModel.demandType;
		// The zero check comes first. A payout of 0 gives UNDISCLOSED for any demand type. A
		// payout of 1.5 gives PREDICTED for traditional mediation and PROGRAMMATIC for every other
		// type.
		PriceAccuracy priceAccuracy = networkPayout == 0 ? PriceAccuracy.UNDISCLOSED :
				type == NetworkModel.DemandType.TRADITIONAL_MEDIATION ? PriceAccuracy.PREDICTED :
						PriceAccuracy.PROGRAMMATIC;

		String demandSource = result.getDemandSource();
		String renderingSdk = result.getNetworkAdapter().getMarketingName();
		// Only the two mediation demand types report a network instance id
		String networkInstanceId = null;
		if (networkModel.demandType == NetworkModel.DemandType.TRADITIONAL_MEDIATION
				|| networkModel.demandType == NetworkModel.DemandType.PROGRAMMATIC_MEDIATION) {
			networkInstanceId = networkModel.getPlacementId();
		}

		String renderingSdkVersion = result.getNetworkAdapter().getMarketingVersion();
		Constants.AdType adType = networkModel.adType;
		PlacementType placementType = adType.getPlacementType();
		// Read from the app context held by the mediation manager.
		String countryCode = Utils.getCountryIso(MediationManager.getInstance().contextRef.getApp());
		// An empty or null code is stored as null. Otherwise it is upper-cased with Locale.US, so
		// "fr" becomes "FR" whatever the device locale's casing rules are.
		if (!TextUtils.isEmpty(countryCode)) {
			countryCode = countryCode.toUpperCase(Locale.US);
		} else {
			countryCode = null;
		}

		String impressionId = result.getImpressionId();
		String advertiserDomain = result.getAdvertiserDomain();
		String creativeId = result.getCreativeId();
		String campaignId = result.getCampaignId();
		// Converted to its string form with String.valueOf.
		String variantId = String.valueOf(networkModel.variantId);
		// Depth is the number of impressions of this ad type in the current session, not the
		// number across all ad types. Without a session tracker it is 0.
		int impressionDepth = sessionTracker != null ? sessionTracker.getCurrentSession().impressionsFor(adType) : 0;
		// Arguments follow the constructor's parameter order, with the payout first and the
		// variant id last.
		return new ImpressionDataImpl(networkPayout, priceAccuracy, demandSource, renderingSdk, renderingSdkVersion, networkInstanceId, placementType, countryCode, impressionId, advertiserDomain, creativeId, campaignId, impressionDepth, variantId);
	}

	@Override
	public double getNetPayout() {
		return netPayout;
	}

	@NonNull
	@Override
	public PriceAccuracy getPriceAccuracy() {
		return priceAccuracy;
	}

	@NonNull
	@Override
	public PlacementType getPlacementType() {
		return placementType;
	}

	@NonNull
	@Override
	public String getCurrency() {
		return currency;
	}

	@Nullable
	@Override
	public String getDemandSource() {
		return demandSource;
	}

	@Nullable
	@Override
	public String getRenderingSdk() {
		return renderingSdk;
	}

	@Nullable
	@Override
	public String getRenderingSdkVersion() {
		return renderingSdkVersion;
	}

	@Nullable
	@Override
	public String getNetworkInstanceId() {
		return networkInstanceId;
	}

	@Nullable
	@Override
	public String getCountryCode() {
		return countryCode;
	}

	@Nullable
	@Override
	public String getImpressionId() {
		return impressionId;
	}

	@Nullable
	@Override
	public String getAdvertiserDomain() {
		return advertiserDomain;
	}

	@Nullable
	@Override
	public String getCreativeId() {
		return creativeId;
	}

	@Nullable
	@Override
	public String getCampaignId() {
		return campaignId;
	}

	@Override
	public int getImpressionDepth() {
		// 0 when create was given no session tracker.
		return impressionDepth;
	}

	@NonNull
	@Override
	public String getVariantId() {
		return variantId;
	}
}
