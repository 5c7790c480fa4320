/*
 * Turns auction inputs into JSON pieces of an exchange auction request. SdkInfo reads the
 * marketplace SDK's comma-separated capability lists from its auction entry. The create methods
 * build the mediation bids from successful waterfall fills, one bid per programmatic network, and
 * the session counts for one ad type. The body object starts empty and is public and mutable;
 * these methods return pieces instead of writing into it.
 */
package com.fyber.fairbid;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionState;
import com.fyber.fairbid.sdk.session.UserSessionTracker;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of an exchange auction request and the facts it is built from.
 */
public class AuctionRequestBody {

    public final JSONObject body = new JSONObject();
    /**
     * The device singleton, shared by every request body.
     */
    public final DeviceEnvironment deviceInfo = DeviceEnvironment.INSTANCE;
    public final SdkInfo sdkInfo;

    public AuctionRequestBody(MarketplaceAuctionParameters parameters) {
        // A null entry is allowed; every SdkInfo getter then answers null or 0.
        this.sdkInfo = new SdkInfo(parameters.getMarketplaceEntry());
    }

    /**
     * What the marketplace SDK supports, as its auction entry gives it: comma-separated lists
     * under "supported_apis", "supported_protocols" and "supported_mimes", and
     * "supported_types_bitwise".
     */
    public static class SdkInfo {
        @Nullable
        private final JSONObject entry;

        SdkInfo(@Nullable JSONObject entry) {
            this.entry = entry;
        }

        @Nullable
        public List<Integer> getSupportedApis() {
            // Null, not an empty list, when the key is missing or the entry is null.
            return parseInts("supported_apis");
        }

        @Nullable
        public List<Integer> getSupportedProtocols() {
            return parseInts("supported_protocols");
        }

        @Nullable
        public List<String> getSupportedMimes() {
            // optString with a null fallback gives null only when the key is absent, so a present
            // but empty value yields an empty list instead.
            String value = entry == null ? null : entry.optString("supported_mimes", null);
            if (value == null) {
                return null;
            }
            List<String> mimes = new ArrayList<>();
            // Items are trimmed and blank ones dropped, so "video/mp4, ,text/html" gives
            // [video/mp4, text/html].
            for (String mime : value.split(",")) {
                if (!mime.trim().isEmpty()) {
                    mimes.add(mime.trim());
                }
            }
            return mimes;
        }

        public int getSupportedTypesBitwise() {
            // A missing key parses as "0"; a value that is not a decimal int, such as "0x1F",
            // throws NumberFormatException.
            return entry == null ? 0 : Integer.parseInt(entry.optString("supported_types_bitwise", "0").trim());
        }

        /**
         * Throws NumberFormatException for a value that is not a number.
         */
        @Nullable
        private List<Integer> parseInts(String key) {
            String value = entry == null ? null : entry.optString(key, null);
            if (value == null) {
                return null;
            }
            List<Integer> numbers = new ArrayList<>();
            for (String number : value.split(",")) {
                if (!number.trim().isEmpty()) {
                    // " 1, 2,,3" gives [1, 2, 3]; the first bad item throws, and no list is
                    // returned.
                    numbers.add(Integer.parseInt(number.trim()));
                }
            }
            return numbers;
        }
    }

    /**
     * The waterfall's fills, which the exchange has to beat: network, instance id and price.
     */
    public JSONArray createMediationBids(WaterfallAuditResult result) throws JSONException {
        JSONArray bids = new JSONArray();
        for (NetworkResult networkResult : result.networkResults) {
            NetworkModel model = networkResult.getNetworkModel();
            // Only entries with a model and a successful fetch become bids; failed and unfetched
            // ones are left out, and the order follows networkResults.
            if (model != null && networkResult.getFetchResult() != null
                    && networkResult.getFetchResult().isSuccess()) {
                JSONObject bid = new JSONObject();
                bid.put("network", model.getName());
                bid.put("instance_id", model.getPlacementId());
                bid.put("pricing_value", networkResult.getPricingValue());
                bids.put(bid);
            }
        }
        return bids;
    }

    public JSONArray createPmnBids(List<ProgrammaticNetworkInfo> programmaticNetworks) throws JSONException {
        JSONArray bids = new JSONArray();
        for (ProgrammaticNetworkInfo info : programmaticNetworks) {
            // One bid per network with no filtering, so an empty list gives an empty array.
            JSONObject bid = new JSONObject();
            bid.put("network", info.networkName);
            bid.put("programmatic_name", info.programmaticName);
            bid.put("app_id", info.appId);
            bid.put("instance_id", info.placementId);
            bid.put("session_id", info.sessionId);
            bid.put("network_instance_id", info.instanceId);
            bids.put(bid);
        }
        return bids;
    }

    /**
     * The current session's counts for this ad type.
     */
    public JSONObject createUserSessions(@Nullable UserSessionTracker tracker, Constants.AdType adType,
                                         long nowMillis) throws JSONException {
        JSONObject sessions = new JSONObject();
        UserSessionState session = tracker == null ? null : tracker.getCurrentSession();
        // No tracker or no current session gives an empty object, not an error.
        if (session != null) {
            sessions.put("start", session.getStartTimestamp());
            // Elapsed time in the unit of nowMillis and the start timestamp; start 1000 and now
            // 61000 give 60000.
            sessions.put("duration", nowMillis - session.getStartTimestamp());
            // Impressions and clicks are for this ad type; completions take no ad type argument.
            sessions.put("impressions", session.impressionsFor(adType));
            sessions.put("clicks", session.clicksFor(adType));
            sessions.put("completions", session.getCompletions());
        }
        return sessions;
    }
}
